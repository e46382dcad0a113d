/*
 * Plays, inside Robolectric, everything around the app. The constructor resets AppState and sets
 * up the adapter, the bond and the HID proxy. startServices turns the app's start requests into
 * one running PhoneCtrlService, and the socket helpers act as the head unit on the SPP link. Lines
 * reach the phone through send, hostSays or drop and come back into received through readLines or
 * await; on and broadcasts do the same for intents. Build Host before anything touches AppState,
 * since its constructor wipes it, and call close last.
 */
package com.sytenia.phonecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytenia.phonecontrol.common.AppState;
import com.sytenia.phonecontrol.service.PhoneCtrlService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Plays the host for the launcher and the tests: Android's Bluetooth stack and service starts,
 * and the head unit at the far end of the SPP socket.
 */
public class Host {
	public static final String HEAD_UNIT = "00:1A:7D:DA:71:13";
	public static final int HANDS_FREE = BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE;

	public final Application app = RuntimeEnvironment.getApplication();
	public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	public final BluetoothDevice headUnit = adapter.getRemoteDevice(HEAD_UNIT);
	public final BluetoothInputDevice hid = new BluetoothInputDevice(app);
	public ServiceController<PhoneCtrlService> service;
	/** Lines the head unit received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Text read from the phone after its last newline; readLines holds it here until the rest of
	 * that line arrives.
	 */
	private final StringBuilder pending = new StringBuilder();
	private int startId;

	/** Bluetooth on, the head unit paired with the given device class, the HID proxy served. */
	public Host(int deviceClass) {
		resetAppState();
		shadowOf(adapter).setEnabled(true);
		setDeviceClass(deviceClass);
		shadowOf(adapter).setBondedDevices(Collections.singleton(headUnit));
		shadowOf(adapter).setProfileProxy(BluetoothInputDevice.INPUT_DEVICE, hid);
	}

	public void setDeviceClass(int deviceClass) {
		// BluetoothClass has no public constructor, so its int constructor is called by
		// reflection.
		shadowOf(headUnit).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
	}

	/** The head unit's hands-free link is up, as Android reports it. */
	public void connectHeadset() {
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(headUnit);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
	}

	/** Starts the service, once, and hands it each start the app asked Android for. */
	public void startServices() {
		Intent intent;
		// Drains every start request queued since the last call; only the first one builds and
		// creates the service, from its own intent. Example: two requests give one onCreate and
		// startCommand ids 1 and 2.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(PhoneCtrlService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Runs the main looper for the given time. */
	public void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public BluetoothSocket socket() throws IOException {
		// send, drop, readLines and attach each call this rather than keep a socket, and each asks
		// for the SPP serial-port UUID.
		return headUnit.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** The head unit sends a line to the phone. */
	public void send(String line) throws IOException {
		shadowOf(socket()).getInputStreamFeeder().write((line + "\n").getBytes());
	}

	/** The head unit goes away: its last write comes from a thread that ends, so the phone's next read fails. */
	public void drop() throws Exception {
		Thread last = new Thread() {
			public void run() {
				try {
					shadowOf(socket()).getInputStreamFeeder().write('\n');
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		last.start();
		// join returns only once the writer thread has ended, so the phone's read after this
		// newline finds the writer gone.
		last.join();
	}

	/** Waits up to the given real time, idling the main looper, for a line with this prefix. */
	public String await(String prefix, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Runs at least once, even for millis 0, and searches all of received, so a line collected
		// by an earlier call also matches; null means the time ran out.
		do {
			readLines();
			synchronized (received) {
				for (String line : received) {
					if (line.startsWith(prefix)) {
						return line;
					}
				}
			}
			idle(20);
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Moves what the phone wrote into received, a line at a time; returns the new lines. */
	public List<String> readLines() throws IOException {
		List<String> lines = new ArrayList<String>();
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		// Reads only what is available now, so the call never blocks; with nothing there, no read
		// is made.
		int n = sink.available();
		if (n > 0) {
			byte[] bytes = new byte[n];
			pending.append(new String(bytes, 0, sink.read(bytes)));
		}
		int end;
		// Splits off complete lines and keeps the tail: "A\nB" yields A and leaves B pending until
		// a later newline arrives.
		while ((end = pending.indexOf("\n")) >= 0) {
			lines.add(pending.substring(0, end));
			pending.delete(0, end + 1);
		}
		received.addAll(lines);
		return lines;
	}

	/** The service runs with the SPP socket to the head unit open, as SppConnectThread leaves it. */
	public PhoneCtrlService attach() throws IOException {
		// Starting first lets a service the activity asked for be built from its own intent; a
		// bare one is created only when none was asked for.
		startServices();
		if (service == null) {
			service = Robolectric.buildService(PhoneCtrlService.class).create();
		}
		// Sets the service's private fields as if the connect had succeeded; the names must match
		// the service's fields or ReflectionHelpers throws.
		ReflectionHelpers.setField(service.get(), "sppSocket", socket());
		ReflectionHelpers.setField(service.get(), "hidDevice", headUnit);
		return service.get();
	}

	/** The head unit's line, handed to the service as SppReadThread hands it on. */
	public void hostSays(String line) {
		String command = line + "\n";
		// Passes the line with its newline and that length, e.g. 22 for the 21-character
		// >>HOST,COORDINATE,END; idle(0) then runs whatever the handler posted without delay.
		ReflectionHelpers.callInstanceMethod(service.get(), "handleHostCommand",
				ReflectionHelpers.ClassParameter.from(String.class, command),
				ReflectionHelpers.ClassParameter.from(int.class, command.length()));
		idle(0);
	}

	/** Delivers a broadcast; returns what the app broadcast in answer. */
	public List<String> on(Intent intent) {
		// Clearing first keeps older broadcasts out of the answer; the remove drops the first
		// occurrence of the sent action, which is the delivered intent itself.
		broadcasts();
		app.sendBroadcast(intent);
		idle(0);
		List<String> answer = broadcasts();
		answer.remove(intent.getAction());
		return answer;
	}

	/** The actions broadcast since the last call, in order. */
	public List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	public static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Opens the screen's overflow menu as the user does, and picks an item. */
	public void choose(Activity screen, int index) {
		touch(screen.findViewById(R.id.client_overflow), MotionEvent.ACTION_DOWN);
		touch(screen.findViewById(R.id.client_overflow), MotionEvent.ACTION_UP);
		// The menu is whichever popup was shown last, so the two touches must have opened it; a
		// negative index only opens it.
		ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
		if (index >= 0) {
			list.performItemClick(list, index, index);
			idle(0);
		}
	}

	/** The text of the last toast shown. */
	public static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toastt))
				.getText().toString();
	}

	/** Stops the service and its link threads. */
	public void close() {
		if (service != null) {
			service.destroy();
		}
	}

	/** AppState lives as long as the process: each run starts from its first values. */
	public static void resetAppState() {
		try {
			for (Field f : AppState.class.getFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					Class<?> t = f.getType();
					// Each public static field gets false, 0 or null by its type, the values a
					// fresh class load gives; Field.set unboxes the boxed 0.
					f.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null);
				}
			}
			AppState.currentMode = "OTHER";
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
