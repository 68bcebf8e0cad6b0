/*
 * A Level that also reports a capacity and a cost for each level position.
 */
package app.levels;

import app.model.Level;

public interface LevelInfo extends Level {
   int getCapacity();

   int getCostAt(int levelAtPosition);
}
