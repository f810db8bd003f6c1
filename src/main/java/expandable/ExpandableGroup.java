package expandable;

/**
 * A group holds at most one child; a null child means no children.
 */
public class ExpandableGroup
{
	private ExpandableChild child;
	private int id;
	private String title;

	public ExpandableChild getChild()
	{
		return child;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setChild(ExpandableChild child)
	{
		this.child = child;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
