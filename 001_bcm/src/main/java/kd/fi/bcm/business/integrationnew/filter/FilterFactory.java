/*
 * Picks one of four shared, stateless filters from the scope index of a source item, and falls
 * back to equals for any other index. Every comparison goes through key(), which lowercases both
 * sides when the item ignores case. Each result is inverted when the item excludes. The range,
 * like and include filters read the members merged into the item by mergeSourceItem.
 */
package kd.fi.bcm.business.integrationnew.filter;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * The filter of a source item's scope: equals, a range between its two members (inclusive, in
 * text order, the bounds in either order), a like pattern ("%" any text, "_" one character) or
 * one of its members.
 */
public class FilterFactory {

    private static final IFilter<String> EQUALS = new EqualsFilter();

    /**
     * The bounds are the first and last merged members. The comparison is text order, so "10"
     * sorts before "9".
     */
    private static final IFilter<String> RANGE = (src, value, ctx) -> {
        List<MappedSourceItem> items = src.getScopeSourceItems();
        String low = key(src, items.get(0).getNumber());
        String high = key(src, items.get(items.size() - 1).getNumber());
        // Bounds given in reverse are swapped: members "6001" and "1001" become low "1001" and
        // high "6001", and the value "5001" then matches.
        if (low.compareTo(high) > 0) {
            String temp = low;
            low = high;
            high = temp;
        }
        String v = key(src, value);
        // Both bounds are inclusive.
        return (low.compareTo(v) <= 0 && high.compareTo(v) >= 0) != src.isExclude();
    };

    private static final IFilter<String> LIKE = (src, value, ctx) -> {
        StringBuilder regex = new StringBuilder();
        // The pattern is lowercased before it is turned into a regex, so wildcard matching ignores
        // case the same way as the value.
        for (char c : key(src, src.getNumber()).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                // Each literal character is quoted so that regex symbols such as '.' or '(' in a
                // member number match only themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // Pattern.matches needs the whole value to match: "10_%" matches "102" and "1001x" but not
        // "10".
        return Pattern.matches(regex.toString(), key(src, value)) != src.isExclude();
    };

    /**
     * Matches when any merged member equals the value; an item with no merged members tests only
     * its own number.
     */
    private static final IFilter<String> INCLUDE = (src, value, ctx) ->
            src.getScopeSourceItems().stream().anyMatch(item -> key(src, item.getNumber()).equals(key(src, value))) != src.isExclude();

    private FilterFactory() {
    }

    public static IFilter<String> getFilter(MappedSourceItem src, IIntegrateContext ctx) {
        MapScopeEnum scope = MapScopeEnum.getEnumByindex(src.getScope());
        if (scope == MapScopeEnum.RANGE) {
            return RANGE;
        } else if (scope == MapScopeEnum.LIKE) {
            return LIKE;
        } else if (scope == MapScopeEnum.INCLUDE) {
            return INCLUDE;
        }
        return EQUALS;
    }

    private static String key(MappedSourceItem src, String number) {
        // Locale.ENGLISH keeps the lowercasing independent of the server's default locale.
        return src.isIgnoreCase() ? number.toLowerCase(Locale.ENGLISH) : number;
    }
}
