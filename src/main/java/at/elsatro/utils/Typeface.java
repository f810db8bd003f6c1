/*
 * Font choices that views pass to ViewUtils.setTypeface, for example in the expandable adapter.
 */
package at.elsatro.utils;

public enum Typeface
{
    SourceSansProLight,
    SourceSansProRegular
}
