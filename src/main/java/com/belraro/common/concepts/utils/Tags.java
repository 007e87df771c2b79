/*
 * Converts between comma-separated tag strings and sets of tags, and edits a tag string by adding,
 * removing or swapping one tag. Strings written here are sorted with duplicates dropped, and each
 * tag is followed by a comma. The edit methods return null when the edit would change nothing.
 */
package com.belraro.common.concepts.utils;

import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Tags {
    public final static String   TAGS_SEPARATOR       = ",";
    public final static String   TAGS_SEPARATOR_REGEX = "\\s*,\\s*";
    public final static String[] NO_TAGS              = {};

    /**
     * The regex absorbs whitespace around each comma and trim handles the ends, so " a , b" gives
     * ["a", "b"]. String.split drops trailing empty pieces, so the trailing comma written by
     * composeToString yields no empty tag.
     */
    public static String[] splitFromString( String tagstring ) {
        String[] tags = StringFunctions.isEmpty( tagstring ) ? NO_TAGS : tagstring.split( TAGS_SEPARATOR_REGEX );
        for ( int i = 0; i < tags.length; i++ ) {
            tags[i] = tags[i].trim();
        }
        return tags;
    }

    public static String composeToString( String... tags ) {
        StringBuilder sb = new StringBuilder();
        // Sorts the caller's array in place, so {"b","a"} becomes "a,b,"; no tags give the empty
        // string.
        Arrays.sort( tags );
        for ( String tag : tags ) {
            sb.append( tag ).append( TAGS_SEPARATOR );
        }
        return sb.toString();
    }

    public static String convertSetToTagstring( Set<String> labels ) {
        return composeToString( labels.toArray( new String[labels.size()] ) );
    }

    public static Set<String> convertTagStringToSet( String tags ) {
        if ( StringFunctions.isEmptyOrWhitespaces( tags ) ) {
            return new HashSet<>();
        }
        return CollectionFunctions.asSet( splitFromString( tags ) );
    }

    public static String swapTag( String tags, String oldTag, String newTag ) {
        Set<String> labels = convertTagStringToSet( tags );
        if ( labels.contains( oldTag ) ) {
            labels.remove( oldTag );
            if ( newTag != null ) {
                labels.add( newTag );
            }
            return convertSetToTagstring( labels );
        }
        return null;
    }

    public static String addTag( String tags, String newTag ) {
        Set<String> labels = convertTagStringToSet( tags );
        if ( !labels.contains( newTag ) ) {
            labels.add( newTag );
            return convertSetToTagstring( labels );
        }
        return null;
    }

    public static String removeTag( String tags, String oldTag ) {
        return swapTag( tags, oldTag, null );
    }

    /**
     * A null input stays null, while "b, a,b" becomes "a,b,".
     */
    public static String normalizeTagString( String tagstring ) {
        if ( tagstring == null ) {
            return null;
        }
        Set<String> tags = convertTagStringToSet( tagstring );
        return convertSetToTagstring( tags );

    }
}
