/*
 * Stand-in for a part of the Android host: the HID host profile proxy that Android had before
 * API 28. The SDK that runs the app here has none, so this small proxy takes its place. It keeps
 * the devices it connected and announces each connect with the broadcast the Bluetooth stack sends.
 */
package android.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public final class BluetoothInputDevice implements BluetoothProfile {

	public static final int INPUT_DEVICE = 4;

	public static final String ACTION_CONNECTION_STATE_CHANGED =
			"android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";

	private final Context context;
	private final List<BluetoothDevice> connected = new ArrayList<BluetoothDevice>();

	public BluetoothInputDevice(Context context) {
		this.context = context;
	}

	/**
	 * The stub records the device and sends STATE_CONNECTED at once; the real proxy hands the
	 * request to the Bluetooth service, and the state broadcast comes later.
	 */
	public boolean connect(BluetoothDevice device) {
		if (device == null) {
			return false;
		}
		if (!connected.contains(device)) {
			connected.add(device);
		}
		Intent intent = new Intent(ACTION_CONNECTION_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, STATE_CONNECTED);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		context.sendBroadcast(intent);
		return true;
	}

	@Override
	public List<BluetoothDevice> getConnectedDevices() {
		return new ArrayList<BluetoothDevice>(connected);
	}

	@Override
	public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
		List<BluetoothDevice> matching = new ArrayList<BluetoothDevice>();
		for (int state : states) {
			if (state == STATE_CONNECTED) {
				matching.addAll(connected);
			}
		}
		return matching;
	}

	@Override
	public int getConnectionState(BluetoothDevice device) {
		return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
	}

	@Override
	public BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public void onServiceConnected(IBinder service) {
	}

	@Override
	public void onServiceDisconnected() {
	}
}
