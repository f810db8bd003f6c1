package expandable;

/**
 * The one child row of a group: a text describing what is selected in the group.
 */
public class ExpandableChild
{
	private String description;

	public String getTitle()
	{
		return description;
	}

	public String getValue()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
