package expandable;

/**
 * A group holds at most one child; a null fragment means no children.
 */
public class ExpandableGroup
{
	private ExpandableChild fragment;
	private int id;
	private String title;

	public ExpandableChild getFragment()
	{
		return fragment;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setFragment(ExpandableChild fragment)
	{
		this.fragment = fragment;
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
