/*
 * Counts down once and ignores ticks; when the countdown ends it repaints the listener's siren
 * icon with the white drawable, undoing the red highlight.
 */
package app.sensor.detail;

import android.os.CountDownTimer;

class AlarmResetTimer extends CountDownTimer {

	final SirenClickListener listener;

	AlarmResetTimer(SirenClickListener listener, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.listener = listener;
	}

	@Override
	public void onTick(long millisUntilFinished) {

	}

	@Override
	public void onFinish() {
		listener.fragment.setSirenIcon(listener.index,
				listener.fragment.whiteIconIds);
	}
}
