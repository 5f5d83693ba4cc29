/*
 * Ignores ticks and, once the countdown ends, sets the listener's siren icon back to its white
 * drawable.
 */
package app.sensor.detail;

import android.os.CountDownTimer;

class MuteResetTimer extends CountDownTimer {
	final SirenClickListener listener;

	MuteResetTimer(SirenClickListener listener, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.listener = listener;
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
		// For the mute tap this fires after a single 100 ms interval.
		listener.fragment.setSirenIcon(listener.index,
				listener.fragment.whiteIconIds);
	}
}
