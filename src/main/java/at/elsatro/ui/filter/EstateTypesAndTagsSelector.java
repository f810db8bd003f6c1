package at.elsatro.ui.filter;

import at.elsatro.model.EstateType;
import at.elsatro.model.Tag;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a helper class used to pass estate types and their tags in a handy way across fragments and activities.
 */
public class EstateTypesAndTagsSelector implements Serializable {
    /**
     * Estate type selection and tag selection are independent. Deselecting a type keeps its tags
     * in selectedTags.
     */
    private final Set<EstateType> selectedEstateTypes;
    private final Map<EstateType, Set<Tag>> selectedTags;
    /**
     * Process-wide shared selection. Being static, it is not part of the serialized form.
     */
    private static EstateTypesAndTagsSelector instance = new EstateTypesAndTagsSelector();

    public EstateTypesAndTagsSelector() {
        selectedEstateTypes = new HashSet<>();
        selectedTags = new HashMap<>();
    }

    /**
     * Returns a collection of all selected tags for the search based on all selected estate types.
     */
    public Collection<Tag> getAllSelectedTags() {
        // Merges the tags of every type present in selectedTags, whether or not that type is still
        // selected. A tag shared by two types appears once.
        Set<Tag> tags = new HashSet<>();
        for (Set<Tag> tagCollection: selectedTags.values()) {
            tags.addAll(tagCollection);
        }
        return tags;
    }

    /**
     * Returns the set of the currently selected estate types.
     * You can modify this set in order the add new estate types.
     */
    public Collection<EstateType> getSelectedEstateTypes() {
        // Returns the live set, not a copy, so changes act on this selector directly.
        return selectedEstateTypes;
    }

    /**
     * This returns the selected tags of all estate types, keyed by estate type
     */
    public Map<EstateType, Set<Tag>> getSelectedTags() {
        // Live map. Keys may map to empty sets, left behind by getSelectedTagsForEstateType or
        // deselection.
        return selectedTags;
    }

    /**
     * Returns all selected tags for a given estate type. If no tags have been selected, an empty set object is created.
     * This is save to use even when no tags have been selected for the given estate type.
     */
    public Collection<Tag> getSelectedTagsForEstateType(EstateType type) {
        Set<Tag> tags = selectedTags.get(type);
        if (tags == null) {
            tags = new HashSet<>();
            // Stores the new empty set, so tags added to the returned collection stay selected.
            selectedTags.put(type, tags);
        }
        return tags;
    }

    /**
     * Creates a string representation of the presented tags (each tag preceded with a #) which is separated by a whitespace.
     */
    public String getSelectedTagsForEstateTypeAsString(EstateType type) {
        // Each tag is followed by a space, so the result ends with one. For example tags A and B
        // give "#A #B ". Order follows the HashSet and is not fixed.
        String tagString = "";
        Set<Tag> selectedTags = this.selectedTags.get(type);
        if (selectedTags == null) {
            return tagString;
        }

        for (Tag tag: selectedTags) {
            tagString += "#" + tag.getTitle() + " ";
        }
        return tagString;
    }

    /**
     * Selects or deselects a tag for a given estate type.
     */
    public void selectTag(Tag tag, EstateType type, boolean value) {
        Set<Tag> tags = selectedTags.get(type);
        if (tags == null) {
            tags = new HashSet<>();
            selectedTags.put(type, tags);
        }

        // Adding a tag twice or removing an absent one has no effect.
        if (!value) {
            tags.remove(tag);
        } else {
            tags.add(tag);
        }
    }

    /**
     * Selects or deselects an estate type for the search.
     */
    public void setSelectedEstateType(EstateType estateType, boolean value) {
        if (!value) {
            selectedEstateTypes.remove(estateType);
        } else {
            selectedEstateTypes.add(estateType);
        }
    }

    public static EstateTypesAndTagsSelector getInstance() {
        return instance;
    }

    public static void setInstance(EstateTypesAndTagsSelector instance) {
        EstateTypesAndTagsSelector.instance = instance;
    }

    public static void reset() {
        // Replaces the shared instance. Code still holding the old one keeps its old selections.
        instance = new EstateTypesAndTagsSelector();
    }
}
