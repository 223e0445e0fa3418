/*
 * Keeps a camera refocusing in a loop. An autofocus callback schedules a background delay task,
 * which calls start() under the manager's lock, and start() asks the camera to focus again with
 * this object as the callback. The mActive flag is shared by the callback, the task and stop(),
 * and clearing it ends the loop. stop() also cancels the pending focus and task. Construction
 * starts the first cycle immediately.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

public final class AutoFocusManager implements Camera.AutoFocusCallback
{
	/**
	 * Focus modes treated as allowing repeated autoFocus calls; for a camera in any other mode,
	 * start() never calls the camera.
	 */
	private static final Collection<String> continuousFocusModes = new ArrayList<String>(4);

	static {
		continuousFocusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
		continuousFocusModes.add(Camera.Parameters.FOCUS_MODE_MACRO);
		continuousFocusModes.add("continuous-picture");
		continuousFocusModes.add("continuous-video");
	}

    private long focusDelay = 1000L;

	private boolean mActive;
	private final boolean supportsAutoFocus;

	private final Camera camera;
	private DelayedAutoFocusTask autoFocusTask;

	public AutoFocusManager( Camera camera )
	{
		this.camera = camera;
		String currentFocusMode = camera.getParameters().getFocusMode();
		supportsAutoFocus = continuousFocusModes.contains(currentFocusMode);
		mActive = true;
		// Starts the cycle as if a focus had just completed, so the first real autoFocus call
		// comes after the first delay. With an unsupported mode, that one task still runs, but
		// start() does nothing and the loop ends.
		onAutoFocus(false, camera);
	}

	@Override
	public synchronized void onAutoFocus( boolean success, Camera camera )
	{
		if( mActive )
		{
            autoFocusTask = new DelayedAutoFocusTask();
            try {
                // Looked up by reflection. If the lookup or execute throws, the exception is
                // printed, no task runs and the cycle stops until start() is called again.
                Field f = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
                Executor threadPoolExecutor = (Executor) f.get(AsyncTask.class);
                autoFocusTask.executeOnExecutor(threadPoolExecutor, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	synchronized void start()
	{
		if( supportsAutoFocus )
		{
			mActive = true;
			try
			{
				camera.autoFocus( this );
			}
			catch( RuntimeException re )
			{
				re.printStackTrace();
				// Oh well, let it go. Hope for the best
			}
		}
	}

    // Waits before the next focus attempt, stretching the delay up to 5 seconds
    @SuppressLint("StaticFieldLeak")
    private final class DelayedAutoFocusTask extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected Object doInBackground( Object... voids )
        {
            try
            {
                Thread.sleep( focusDelay );
                // Trace: the task sleeps 1000, 2000 and 3000 ms, then 4000 ms on every later
                // round. The value is kept across stop() and start().
                if (focusDelay < 4000)
                    focusDelay += 1000;
            } catch( InterruptedException e ) {}
            synchronized( AutoFocusManager.this )
            {
                if( mActive )
                    start();

                return null;
            }
        }
    }

	public synchronized void stop()
	{
		if( supportsAutoFocus )
		{
			try
			{
				camera.cancelAutoFocus();
			}
			catch( RuntimeException re )
			{
				re.printStackTrace();
				// Oh well, let it go. Hope for the best
			}
		}

		if( autoFocusTask != null )
		{
			autoFocusTask.cancel( true );
			autoFocusTask = null;
		}

		mActive = false;
	}
}
