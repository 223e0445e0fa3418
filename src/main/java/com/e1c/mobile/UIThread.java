/*
 * Bridges native callbacks to Java threads. Timers and work items run on a shared scheduled pool,
 * while ucall and syncHourglassOnUIThread post native callbacks to the activity's UI thread. Each
 * runnable carries only a native reference and hands it back through a native method.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread
{
	private static ScheduledThreadPoolExecutor executor;

	private static native void timerCallback( long timerRef );
	private static native void workItemCallback( long workItemRef );
	private static native void PerformOnSystemThread( long nativeData );
	private static native void NativeHourglassSync();

	@Keep
	public static void dispatchTimer( long timerRef, long interval )
	{
		// One-shot: the timer fires once after interval milliseconds. Needs start() to have
		// created the executor first.
		executor.schedule( new TimerCallbackRunnable( timerRef ), interval, TimeUnit.MILLISECONDS );
	}

	@Keep
	public static void dispatchWorkItem( long workItemRef )
	{
		executor.execute( new WorkItemRunnable( workItemRef ) );
	}

	public static void start()
	{
		if( executor == null )
			executor = new ScheduledThreadPoolExecutor( 15 );
	}

	public static void exit()
	{
		if( executor != null )
		{
			try
			{
				executor.shutdown();
				// Waits at most 10 seconds. An interrupt is swallowed and the pool is dropped
				// either way, so a later start() creates a new one.
				executor.awaitTermination( 10000, TimeUnit.MILLISECONDS );
			}
			catch( InterruptedException ignored )
			{
			}

			executor = null;
		}
	}

	private static class TimerCallbackRunnable implements Runnable
	{
		long timerRef;

		TimerCallbackRunnable( long timerRef )
		{
			this.timerRef = timerRef;
		}

		public void run()
		{
			timerCallback( timerRef );
		}
	}

	private static class WorkItemRunnable implements Runnable
	{
		long workItemRef;

		WorkItemRunnable( long workItemRef )
		{
			this.workItemRef = workItemRef;
		}

		public void run()
		{
			workItemCallback( workItemRef );
		}
	}

	@Keep
	public static void ucall( long funptr )
	{
		// Calls made while there is no activity are dropped.
		if( App.sActivity != null )
		{
			// A runnable of its own for each call, so a call not yet run keeps its pointer.
			SystemCallbackRunnable systemCallback = new SystemCallbackRunnable();
			systemCallback.set( funptr );

			App.sActivity.runOnUiThread( systemCallback );
		}
	}

	private static class SystemCallbackRunnable implements Runnable
	{
		long nativeData;

		void set( long funptr )
		{
			nativeData = funptr;
		}

		public void run()
		{
			PerformOnSystemThread( nativeData );
		}
	}

	@Keep
	public static void syncHourglassOnUIThread()
	{
		if( App.sActivity != null )
			App.sActivity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					UIThread.NativeHourglassSync();
				}
			} );
	}

}
