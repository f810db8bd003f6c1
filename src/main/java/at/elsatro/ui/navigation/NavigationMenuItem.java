/*
 * Serializable entry of the navigation menu, holding its position, title, identifier and URL.
 */
package at.elsatro.ui.navigation;

import java.io.Serializable;

public class NavigationMenuItem implements Serializable
{
    public int position;
    public String title;
    public int searchProfileIdentifier;
    public String url;
}
