package app.sensor;

import app.connection.SensorHandle;

/**
 * Marker type for the motion sensor; adds nothing beyond SensorHandle.
 */
public interface MotionSensorApi extends SensorHandle {
}
