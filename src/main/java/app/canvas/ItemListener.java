/*
 * Callback given a selected MenuItem and the Screen it applies to.
 */
package app.canvas;

public interface ItemListener
{
	public void onItemSelected(MenuItem item,Screen targetScreen);
}
