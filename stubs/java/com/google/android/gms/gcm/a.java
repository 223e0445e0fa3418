// Stand-in for the push service's instance id (GCM): issues one registration token per sender,
// kept for this install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class a {
    private final SharedPreferences tokens;

    private a(Context context) {
        tokens = context.getSharedPreferences("gcm_tokens", Context.MODE_PRIVATE);
    }

    public static a am(Context context) {
        return new a(context);
    }

    public synchronized String f(String sender) throws IOException {
        String token = tokens.getString(sender, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.edit().putString(sender, token).apply();
        }
        return token;
    }
}
