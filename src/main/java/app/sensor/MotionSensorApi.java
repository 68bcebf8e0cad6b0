package app.sensor;

import app.connection.Connection;

/**
 * Marker type for the motion sensor; adds nothing beyond Connection.
 */
public interface MotionSensorApi extends Connection {
}
