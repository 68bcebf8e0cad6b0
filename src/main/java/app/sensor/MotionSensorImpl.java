/*
 * Lazily creates one motion-sensor connection, which fetches the system SensorManager through the
 * context held by AppUtils and records a numeric state: 1 once built and 4 after close.
 */
package app.sensor;

import android.content.Context;
import android.hardware.SensorManager;

import app.connection.Connection;
import com.solsatra.android.wrapper.AppUtils;

public class MotionSensorImpl implements MotionSensorApi {

	private int state;
	/**
	 * Static, so each construction overwrites it.
	 */
	private static SensorManager sensorManager = null;
	private static Connection instance = null;

	private MotionSensorImpl() {
		// AppUtils must hold a context before the first getInstance call, or construction fails
		// here.
		if (AppUtils.getContext() == null) {
			throw new RuntimeException("Utils.context is null, can't init motion sensor");
		}
		sensorManager = (SensorManager) AppUtils.getContext().getSystemService(Context.SENSOR_SERVICE);

		state = 1;
	}

	public static Connection getInstance() {
		// If the constructor throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new MotionSensorImpl();
		}
		return instance;
	}

	@Override
	public void close() {
		// The singleton is not cleared, so getInstance keeps returning this closed object.
		state = 4;
	}
}
