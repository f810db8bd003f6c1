/*
 * Defines the twelve sort choices, pairing each sort field and direction with a label resource for
 * display. The list is built once on the first getAll call and reused after that. Lookups match
 * options by field and direction only, so a probe built with label 0 finds the labelled entry.
 */
package at.elsatro.model;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;

import java.util.ArrayList;
import java.util.List;

public class SortOption implements LocalizedItem {

    /**
     * Built on the first getAll call and then shared. Callers receive this same list object each
     * time.
     */
    private static List<LocalizedItem> sortOptions;
    /**
     * This is a separate instance with the same field and direction as the last entry of getAll,
     * so the two are equal but are not the same object.
     */
    private static final SortOption DEFAULT = new SortOption(R.string.sortOrderPostingDateNewestFirst, SortOrder.PostingDate, SortDirection.Descending);
    private final int labelResId;
    private final SortOrder order;
    private final SortDirection direction;

    public SortOption(final int labelResId, final SortOrder order, final SortDirection direction) {
        this.labelResId = labelResId;
        this.order = order;
        this.direction = direction;
    }

    public static LocalizedItem getDefault() {
        return DEFAULT;
    }

    /**
     * The probe's label id 0 does not matter because equals ignores labels. The pair must be one
     * of the twelve in getAll, because a pair that is missing gives index -1 and get(-1) throws
     * IndexOutOfBoundsException.
     */
    public static LocalizedItem find(SortOrder order, SortDirection direction) {
        SortOption option = new SortOption(0, order, direction);
        int position = SortOption.getAll().indexOf(option);
        return getAll().get(position);
    }

    public static List<LocalizedItem> getAll() {
        if (sortOptions != null) {
            return sortOptions;
        }
        List<LocalizedItem> dataList = new ArrayList<LocalizedItem>();
        dataList.add(new SortOption(R.string.sortOrderAmountLowestFirst, SortOrder.Amount, SortDirection.Ascending));
        dataList.add(new SortOption(R.string.sortOrderAmountHighestFirst, SortOrder.Amount, SortDirection.Descending));
        dataList.add(new SortOption(R.string.sortOrderPricePerSquareMeterLowestFirst, SortOrder.PricePerSquaremeter, SortDirection.Ascending));
        dataList.add(new SortOption(R.string.sortOrderPricePerSquareMeterHighestFirst, SortOrder.PricePerSquaremeter, SortDirection.Descending));
        dataList.add(new SortOption(R.string.sortOrderRoomsLeastFirst, SortOrder.NumRooms, SortDirection.Ascending));
        dataList.add(new SortOption(R.string.sortOrderRoomsMostFirst, SortOrder.NumRooms, SortDirection.Descending));
        dataList.add(new SortOption(R.string.sortOrderSizeSmallestFirst, SortOrder.Size, SortDirection.Ascending));
        dataList.add(new SortOption(R.string.sortOrderSizeBiggestFirst, SortOrder.Size, SortDirection.Descending));
        dataList.add(new SortOption(R.string.sortOrderZipCodeLowestFirst, SortOrder.Zip, SortDirection.Ascending));
        dataList.add(new SortOption(R.string.sortOrderZipCodeHighestFirst, SortOrder.Zip, SortDirection.Descending));
        dataList.add(new SortOption(R.string.sortOrderPostingDateOldestFirst, SortOrder.PostingDate, SortDirection.Ascending));
        dataList.add(new SortOption(R.string.sortOrderPostingDateNewestFirst, SortOrder.PostingDate, SortDirection.Descending));
        sortOptions = dataList;
        return dataList;
    }

    public SortDirection getDirection() {
        return direction;
    }

    public SortOrder getOrder() {
        return order;
    }

    /**
     * Returns whether an object is equal to this object.
     *
     * @param object the object to check
     * @return true if the 2 objects are equal, false otherwise
     */
    @Override
    public boolean equals(final Object object) {
        // labelResId is left out on purpose, so options that differ only in label are equal.
        if (!(object instanceof SortOption)) {
            return false;
        }

        SortOption other = (SortOption) object;
        if (!direction.equals(other.getDirection())) {
            return false;
        }
        if (!order.equals(other.getOrder())) {
            return false;
        }
        return true;
    }


    @Override
    public String getLocalizedString() {
        return ELSATROApplication.context.getString(labelResId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. For example, an order value of 2 and a direction
        // value of 1 give 37 * (37 * 13 + 2) + 1 = 17872.
        int result = 13;
        result = 37 * result + order.getValue();
        result = 37 * result + direction.getValue();
        return result;
    }

}
