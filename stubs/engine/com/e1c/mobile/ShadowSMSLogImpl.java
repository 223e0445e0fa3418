// Engine stand-in: records the SMS and MMS records and attachments that reach the engine.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SMSLogImpl.class)
public class ShadowSMSLogImpl {
    @Implementation
    protected static void addMMSAttachment(long resultId, String contentType, byte[] data) {
        Engine.record("addMMSAttachment", resultId, contentType, data == null ? null : new String(data));
    }

    @Implementation
    protected static void addMMSRecord(long resultId, String msgId, String[] addresses, long date, long dateSent,
                                       String body, int msgBox, int msgRead) {
        Engine.record("addMMSRecord", resultId, msgId, addresses, date, dateSent, body, msgBox, msgRead);
    }

    @Implementation
    protected static void addRecordToResult(long resultId, String address, long date, long dateSent, String body,
                                            int msgBox, int msgRead) {
        Engine.record("addRecordToResult", resultId, address, date, dateSent, body, msgBox, msgRead);
    }
}
