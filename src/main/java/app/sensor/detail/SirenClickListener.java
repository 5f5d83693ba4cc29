/*
 * Handles a tap on one of the seven siren icons: it highlights that icon, sends the matching siren
 * command and updates the alarm display.
 */
package app.sensor.detail;

import android.view.View;

class SirenClickListener implements View.OnClickListener {
	final SirenSensorFragment fragment;
	final int index;

	SirenClickListener(SirenSensorFragment fragment, int index) {
		this.fragment = fragment;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		fragment.resetSirenIcons();
		fragment.setSirenIcon(index, fragment.redIconIds);
		fragment.selectedSiren = index;
		// Mute sets the selection back to -1, so sendSirenCommand sends 0, and its red icon turns
		// white again after 100 ms.
		if (index == 6) {
			fragment.selectedSiren = -1;
			new MuteResetTimer(this, 100, 100).start();
		}

		fragment.sendSirenCommand();

		if (index == 4 || index == 5) {
			new AlarmResetTimer(this, 2000, 1000).start();
		}

		fragment.showAlarmState(
				fragment.getActivity(),
				(index == 4 || index == 5 || index == 6) ? 0
						: 0xff);
	}
}
