/*
 * Plain holder of a menu label, alternate code and priority; equality compares all three, which
 * Screen.removeItem relies on to find items.
 */
package app.canvas;

public class MenuItem
{
private String label;
private int alternate;
private int priority;
public int flags = 0;
public int getAlternate()
{
	return alternate;
}
public MenuItem(String label,int alternate,int priority)
{
	this.label=label;
	this.alternate=alternate;
	this.priority=priority;
}
@Override
public boolean equals (Object o)
{
	if(o==null)return false;
	if(!(o instanceof MenuItem))
		return false;
	MenuItem item=(MenuItem)o;
	
	if(item.alternate!=alternate)return false;
	if(item.priority!=priority)return false;
	
	// A null label on the other item never counts as equal, even when this label is null too.
	if(item.label==null)return false;
	if(!item.label.equals(label))return false;
	
	return true;	
	
}

public String getLabel()
{
	return label;
}

}
