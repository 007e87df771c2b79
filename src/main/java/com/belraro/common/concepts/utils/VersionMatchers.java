/*
 * Decides whether a version falls inside a version expression, and which versions lie past it, by
 * trying each registered matcher in list order and using the first whose isDefinedByString accepts
 * the expression. Prefixed forms ("mm:" and "ab:") are tried first, then single versions and
 * bracket ranges. Pipe-separated unions send each part back through findForRange, and the
 * catch-all accepts anything but matches nothing. Each matcher can also rewrite its expression
 * into bracket range notation. The static helpers at the end compare dotted versions for the
 * prefixed matchers.
 */
package com.belraro.common.concepts.utils;

import com.esotericsoftware.minlog.Log;
import com.h3xstream.retirejs.util.CompareVersionUtil;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class VersionMatchers {
    // known CPU architectures
    public final static Set<String>                 CPU_ARCHS         = CollectionFunctions.asSet( new String[] { "x86", "arm64", "java", "x64", "arm32", "amd64" } );

    /**
     * Order is significant: SingleVersionMatcher accepts any non-empty text without a comma or
     * pipe, so the prefixed "mm:" and "ab:" matchers must come before it. CatchAllMatcher must
     * stay last because it accepts everything.
     */
    public static List<VersionMatcher>              availableMatchers = new ArrayList<>();
    /**
     * One shared instance serves every RangeMatcher comparison.
     */
    private static VersionNumberComparator          comparator        = new VersionNumberComparator();

    static {
        availableMatchers.add( new MathExpressionMatcher() );
        availableMatchers.add( new AtOrAboveAndBelowMatcher() );
        availableMatchers.add( new SingleVersionMatcher() );
        availableMatchers.add( new RangeMatcher() );
        availableMatchers.add( new DisjointVersionMatcher() );
        availableMatchers.add( new CatchAllMatcher() );
    }

    /**
     * Returns the first registered matcher that accepts the expression. While CatchAllMatcher is
     * in the list, the exception cannot be reached for a non-null expression.
     */
    public static VersionMatcher findForRange( String expression ) {
        for ( VersionMatcher matcher : availableMatchers ) {
            if ( matcher.isDefinedByString( expression ) ) {
                return matcher;
            }
        }

        throw new IllegalArgumentException( "Cannot find a matcher for the provided expression" );
    }

    /**
     * True only when a matcher other than the catch-all claims the expression. The empty string,
     * for example, is refused by every other matcher (SingleVersionMatcher needs a length above
     * zero), so it is not matchable.
     */
    public static boolean isMatchable( String expression ) {
        try {
            VersionMatcher matcher = findForRange( expression );
            return !matcher.getClass().equals( CatchAllMatcher.class );
        } catch ( Exception all ) {
            return false;
        }
    }

    public static String toNormalForm( String expression ) {
        return findForRange( expression ).toNormalForm( expression );
    }

    public interface VersionMatcher {
        /**
         * Written in place of a missing lower or upper bound when RangeMatcher splits a range such
         * as "[,2.0)".
         */
        final static String MIN_VERSION = String.valueOf( Integer.MIN_VALUE );
        final static String MAX_VERSION = String.valueOf( Integer.MAX_VALUE );

        public boolean isDefinedByString( String expression );

        public boolean matches( String expression, String version );

        public List<String> getFixedVersions( String expression );

        /**
         * Identity by default; AtOrAboveAndBelowMatcher and MathExpressionMatcher rewrite their
         * forms into bracket ranges.
         */
        public default String toNormalForm( String expression ) {
            return expression;
        }
    }

    static class SingleVersionMatcher implements VersionMatcher {

        @Override
        public boolean isDefinedByString( String expression ) {
            // Any non-empty text without a comma or pipe, such as "1.2.3" or "v1.3"; prefixed
            // forms never reach here because their matchers come first.
            return !expression.contains( "," ) && !expression.contains( "|" ) && expression.length() > 0;
        }

        @Override
        public boolean matches( String expression, String someVersion ) {
            // Compares normalized strings for equality rather than numerically: "v1.3" and "1.3.0"
            // match, but "1.3.0" and "1.3.1" do not.
            String normalizedVersion = normalize( someVersion );
            return normalizedVersion.equals( normalize( expression ) );
        }

        /**
         * Lowercases, turns ".v" into "." and hyphens into dots, drops a leading "v", then pads to
         * three segments. "V18.2" becomes "18.2.0", while "1.0.0-beta" becomes "1.0.0.beta", which
         * already has three or more segments and is returned unpadded.
         */
        private String normalize( String version ) {
            if ( StringFunctions.isEmpty( version ) ) {
                return "";
            }

            version = version.toLowerCase();

            // some versions just have the letter "v" as a prefix to sequence like this
            // example:
            // p5.dom
            version = version.replaceAll( "\\.v", "." );

            // then hyphens
            // example 1:
            // react-dom
            // example 2:
            // rxjs
            version = version.replaceAll( "-", "." );

            // then strip the beginning letter
            // example:
            // v1.3
            if ( version.startsWith( "v" ) ) {
                version = version.substring( 1 );
            }

            String tokens[] = version.split( "\\." );

            if ( tokens.length >= 3 ) {
                return version;
            }

            // for truncated versions, we pad with zeroes
            // example 1:
            // angular@18.2 --> angular@18.2.0
            // example 2:
            // redux@4 --> redux@4.0.0

            String[] parts = new String[3];

            // Fewer than three tokens reach this point, so copying leaves null slots that the loop
            // fills with "0": "4" becomes "4.0.0".
            System.arraycopy( tokens, 0, parts, 0, tokens.length );

            for ( int i = 0; i < parts.length; i++ ) {
                if ( parts[i] == null )
                    parts[i] = "0";
            }

            return parts[0] + "." + parts[1] + "." + parts[2];
        }

        @Override
        public List<String> getFixedVersions( String expression ) {
            // An exact version expression names no fix.
            return Collections.emptyList();
        }
    }

    static class RangeMatcher implements VersionMatcher {

        @Override
        public boolean isDefinedByString( String expression ) {
            // A comma without a pipe, as in "[1.0,2.0)"; pipe-separated lists go to
            // DisjointVersionMatcher.
            return expression.contains( "," ) && !expression.contains( "|" );
        }

        @Override
        public boolean matches( String expression, String depVersion ) {
            // Versions that BareDependency treats as null never fall inside a range.
            if ( BareDependency.isNullVersion( depVersion ) )
                return false;

            final String versions[] = extractBoundaryVersions( expression );

            final String lo = normalize( versions[0] );
            final String hi = normalize( versions[1] );

            final boolean loBeta = hasBetaSeparators( lo );
            final boolean hiBeta = hasBetaSeparators( hi );

            final String version = normalize( depVersion );
            final boolean versionBeta = hasBetaSeparators( version );

            // The first and last characters decide whether each end is inclusive: either square
            // bracket counts, parentheses do not.
            final boolean includedLower = isInclusive( expression.substring( 0, 1 ) );
            final boolean includedHigher = isInclusive( expression.substring( expression.length() - 1, expression.length() ) );

            boolean loMatch = isGreater( version, lo ) || ( includedLower && areEquals( version, lo ) );
            // When the lower bound carries a pre-release suffix such as "1.0-rc1" and the version
            // is a plain "1.0", the version still counts as inside once the suffix is cut from the
            // bound.
            if ( !loMatch && loBeta && !versionBeta ) {
                String loClean = cleanupFromBeta( lo );
                if ( loClean.equals( version ) ) {
                    loMatch = true;
                }
            }

            boolean hiMatch = isGreater( hi, version ) || ( includedHigher && areEquals( version, hi ) );
            // The reverse applies at the top: with "[1.0,2.0-beta)", a plain "2.0" is excluded
            // whatever the comparator returned, because it equals the bound without its suffix.
            if ( hiMatch && hiBeta && !versionBeta ) {
                String hiClean = cleanupFromBeta( hi );
                if ( hiClean.equals( version ) ) {
                    hiMatch = false;
                }
            }

            return loMatch && hiMatch;
        }

        /**
         * "v5.2.1.RELEASE" becomes "5.2.1", and "1_0" becomes "1-0", which hasBetaSeparators then
         * treats as a suffixed version.
         */
        private String normalize( String dirtyVersion ) {
            String version = dirtyVersion;

            // prefix letters, example:
            // v1.3
            if ( version.startsWith( "v" ) ) {
                version = version.substring( 1 );
            }

            // drop a trailing RELEASE qualifier and turn underscores into hyphens
            version = version.replaceAll( "\\.?RELEASE$", "" ).replaceAll( "_", "-" );

            return version;
        }

        private final static char BETA_SEPARATORS[] = new char[] { '+', '-', '_' };

        private boolean hasBetaSeparators( String version ) {
            for ( char separator : BETA_SEPARATORS ) {
                int iplus = version.indexOf( separator );
                if ( iplus != -1 ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Cuts at the first occurrence of each separator in turn, so "1.0+build-2" becomes "1.0".
         */
        private String cleanupFromBeta( String depVersion ) {
            String version = depVersion;
            for ( char separator : BETA_SEPARATORS ) {
                int iplus = version.indexOf( separator );
                if ( iplus != -1 ) {
                    version = version.substring( 0, iplus );
                }
            }
            return version;
        }

        public boolean isGreaterOrEqual( String s1, String s2 ) {
            return comparator.compare( s1, s2 ) >= 0;
        }

        public boolean isGreater( String s1, String s2 ) {
            return comparator.compare( s1, s2 ) > 0;
        }

        public boolean areEquals( String s1, String s2 ) {
            return comparator.compare( s1, s2 ) == 0;
        }

        private String[] extractBoundaryVersions( String expression ) {
            // Spaces are removed and brackets become spaces, so an open end still leaves a
            // whitespace piece that split keeps. For example, "[,2.0)" gives [" ", "2.0 "], which
            // becomes [MIN_VERSION, "2.0"].
            String splits[] = expression.replace( " ", "" ).replace( "[", " " ).replace( "]", " " ).replace( "(", " " ).replace( ")", " " ).split( "," );
            if ( StringFunctions.isEmptyOrWhitespaces( splits[0] ) ) {
                splits[0] = MIN_VERSION;
            } else {
                splits[0] = splits[0].trim();
            }
            if ( StringFunctions.isEmptyOrWhitespaces( splits[1] ) ) {
                splits[1] = MAX_VERSION;
            } else {
                splits[1] = splits[1].trim();
            }

            return splits;
        }

        private boolean isInclusive( String l ) {
            return l.equals( "[" ) || l.equals( "]" );
        }

        @Override
        public List<String> getFixedVersions( String expression ) {
            // Only a range with an exclusive upper end reports a fix, namely that upper bound:
            // "[1.0,2.0)" gives ["2.0"], while "[1.0,2.0]" and the open "[1.0,)" give an empty
            // list.
            boolean hasfix = ( expression.charAt( expression.length() - 1 ) == ')' );
            if ( hasfix ) {
                String versions[] = extractBoundaryVersions( expression );
                String fixedVersion = versions[1].trim();
                if ( fixedVersion != MAX_VERSION ) {
                    return Collections.singletonList( fixedVersion );
                }
            }
            return Collections.emptyList();
        }
    }

    static class CatchAllMatcher implements VersionMatcher {

        @Override
        public boolean isDefinedByString( String expression ) {
            // Accepts every expression, so findForRange always has a last resort; isMatchable
            // treats landing here as not matchable.
            return true;
        }

        @Override
        public boolean matches( String expression, String someVersion ) {
            // this matcher never matches
            return false;
        }

        @Override
        public List<String> getFixedVersions( String expression ) {
            return Collections.emptyList();
        }
    }

    static class DisjointVersionMatcher implements VersionMatcher {
        @Override
        public boolean isDefinedByString( String expression ) {
            // Only reached by expressions without the "mm:" or "ab:" prefix, since those matchers
            // come earlier, so "mm:" lists joined by "||" stay with MathExpressionMatcher.
            return expression.contains( "|" );
        }

        @Override
        public boolean matches( String expression, String someVersion ) {
            // Each pipe-separated part is matched by its own matcher, so "[1.0,1.5)|2.0" matches a
            // version inside the range or exactly 2.0.0; the first hit wins.
            List<String> expressions = Arrays.asList( expression.split( "\\|" ) );
            for ( String singleExpression : expressions ) {
                VersionMatcher singleMatcher = findForRange( singleExpression );
                if ( singleMatcher.matches( singleExpression, someVersion ) ) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public List<String> getFixedVersions( String expression ) {
            List<String> fixes = new ArrayList<>();
            List<String> expressions = Arrays.asList( expression.split( "\\|" ) );
            for ( String singleExpression : expressions ) {
                List<String> fix = findForRange( singleExpression ).getFixedVersions( singleExpression );
                // The null check is needed because AtOrAboveAndBelowMatcher returns null rather
                // than an empty list when it has no upper bound.
                if ( fix != null ) {
                    fixes.addAll( fix );
                }
            }
            return fixes;
        }
    }

    public static class AtOrAboveAndBelowMatcher implements VersionMatcher {

        @Override
        public boolean isDefinedByString( String expression ) {
            // The form is "ab:<atOrAbove>:<below>", where either bound may be left empty.
            return expression.startsWith( "ab:" );
        }

        @Override
        public boolean matches( String expression, String version ) {
            if ( BareDependency.isNullVersion( version ) )
                return false;

            String[] tokens = split( expression );
            String atOrAbove = tokens[1];
            String below = tokens[2];

            // A version matches when it is below the upper bound and at or above the lower one. An
            // empty bound places no limit, so "ab::" matches any non-null version.
            if ( !below.isEmpty() ) {
                if ( !isBelow( version, below ) )
                    return false;
            }
            if ( !atOrAbove.isEmpty() ) {
                if ( !isAtOrAbove( version, atOrAbove ) )
                    return false;
            }

            return true;
        }

        @Override
        public List<String> getFixedVersions( String expression ) {
            String[] tokens = split( expression );
            String below = tokens[2];
            if ( !below.isEmpty() ) {
                // The upper bound is the first version outside the range, so it is reported as the
                // fix; with no upper bound this returns null.
                return Collections.singletonList( below );
            }
            return null;
        }

        /**
         * String.split drops trailing empty pieces, so "ab:1.0" or "ab:1.0:" yields fewer than
         * three tokens and is padded with empty strings to ["ab", "1.0", ""].
         */
        private String[] split( String expression ) {
            String[] tokens = expression.split( ":" );
            if ( tokens.length < 3 ) {
                String[] toks = new String[3];
                for ( int i = 0; i < toks.length; i++ ) {
                    toks[i] = tokens.length > i ? tokens[i] : "";
                }
                tokens = toks;
            }
            return tokens;
        }

        /**
         * "ab:1.0:2.0" becomes "[1.0,2.0)", "ab::2.0" becomes "[,2.0)" and "ab:1.0" becomes
         * "[1.0,)".
         */
        @Override
        public String toNormalForm( String expression ) {
            String[] tokens = split( expression );
            String atOrAbove = tokens[1];
            String below = tokens[2];

            if ( atOrAbove.isEmpty() ) {
                return "[," + below + ")";
            }
            return "[" + atOrAbove + "," + below + ")";
        }

    }

    public static class MathExpressionMatcher implements VersionMatcher {

        /**
         * Expressions look like "mm:>=1.0 <2.0||~3.1": alternatives joined by "||", each a chain
         * of comparisons that must all hold.
         */
        public final static String MARKER = "mm:";

        @Override
        public boolean isDefinedByString( String expression ) {
            return expression.startsWith( MARKER );
        }

        @Override
        public boolean matches( String fullExpressionu, String version ) {
            if ( BareDependency.isNullVersion( version ) )
                return false;

            // Any one alternative is enough.
            String expressions[] = extractExpressions( fullExpressionu );
            for ( String expression : expressions ) {
                if ( matchesSingle( expression, version ) )
                    return true;
            }

            return false;
        }

        private boolean matchesSingle( String expr, String version ) {
            // A chain such as ">1.6 <=2.3" is split into single comparisons, each checked through
            // this method again. A single comparison has no operator after its digits, so the
            // recursion stops one level down.
            boolean andMode = isAndPresent( expr );

            if ( andMode ) {
                // if there is an AND, we should have a sequence like this "<=2.3 >1.6 >1.5"
                // and all the expressions in the list should operate at the same time
                List<String> tokens = getAndTokens( expr );
                for ( String token : tokens ) {
                    if ( !matchesSingle( token, version ) )
                        return false;
                }
                return true;
            } else {
                return matchesOne( expr, version );
            }
        }

        /**
         * True when a comparison operator appears after the first digit: ">1.6 <=2.3" is a chain,
         * but ">=1.6" is not.
         */
        private boolean isAndPresent( String expr ) {
            boolean andMode = false;
            boolean digitFound = false;

            for ( int i = 0; i < expr.length(); i++ ) {
                char c = expr.charAt( i );

                if ( !digitFound ) {
                    if ( Character.isDigit( c ) )
                        digitFound = true;
                } else {
                    if ( c == '<' || c == '>' || c == '=' ) {
                        andMode = true;
                    }
                }
            }
            return andMode;
        }

        /**
         * Space characters are dropped, and a new token starts at each operator character that
         * follows a digit, so ">1.6 <=2.3" gives [">1.6", "<=2.3"]. The '=' of "<=" stays with its
         * '<' because the digit flag is already reset.
         */
        private List<String> getAndTokens( String expr ) {
            List<String> result = new ArrayList<>();
            StringBuffer current = new StringBuffer();
            boolean digitFound = false;
            for ( int i = 0; i < expr.length(); i++ ) {
                char c = expr.charAt( i );

                if ( Character.isSpaceChar( c ) )
                    continue;

                if ( !digitFound ) {
                    if ( Character.isDigit( c ) )
                        digitFound = true;
                } else {
                    if ( c == '<' || c == '>' || c == '=' ) {
                        result.add( current.toString() );
                        current.setLength( 0 );
                        digitFound = false;
                    }
                }
                current.append( c );
            }
            if ( current.length() > 0 )
                result.add( current.toString() );
            return result;
        }

        private boolean matchesOne( String expression, String version ) {
            String expr = expression;

            // expressions may come in the form "~0.1.2,0.1"
            // where "~0.1.2" is the actual expression and
            // "0.1" is a baseline the version has to start with
            if ( expr.indexOf( "," ) != -1 ) {
                // With "~0.1.2,0.1", the version must start with "0.1" before the "~0.1.2" part is
                // tested.
                String tokens[] = expr.split( "," );
                String baseline = tokens[1];
                if ( !version.startsWith( baseline ) ) {
                    return false;
                }
                expr = tokens[0];
            }

            // Two-character operators are tested before their one-character prefixes so that "<="
            // is not read as "<". "<=" also accepts an exact string match before asking isBelow.
            if ( expr.startsWith( "<=" ) ) {
                String test = expr.substring( 2 );
                if ( test.equals( version ) )
                    return true;
                if ( isBelow( version, test ) )
                    return true;
            } else if ( expr.startsWith( "<" ) ) {
                String test = expr.substring( 1 );
                if ( isBelow( version, test ) )
                    return true;
            } else if ( expr.startsWith( ">=" ) ) {
                String test = expr.substring( 2 );
                if ( isAtOrAbove( version, test ) )
                    return true;
            } else if ( expr.startsWith( ">" ) ) {
                String test = expr.substring( 1 );
                if ( isAbove( version, test ) )
                    return true;
            } else if ( expr.startsWith( "~" ) ) {
                String test = expr.substring( 1 );
                // A plain prefix test: "~1.2" matches "1.2.5" and also "1.20".
                if ( version.startsWith( test ) )
                    return true;
            } else if ( expr.equals( "*" ) ) {
                return true;
            }
            // Any other operator, including "=", matches nothing here.
            return false;
        }

        @Override
        public List<String> getFixedVersions( String fullExpressionu ) {
            List<String> result = new ArrayList<String>();

            // Collects one fix per alternative, skipping alternatives that name none.
            String expressions[] = extractExpressions( fullExpressionu );
            for ( String expression : expressions ) {
                String fix = getFixedVersionSingle( expression );
                if ( fix != null ) {
                    result.add( fix );
                }
            }

            return result;
        }

        private String[] extractExpressions( String expr ) {
            // isDefinedByString has already checked the "mm:" prefix that this strips.
            String expression = expr.substring( MARKER.length() );
            return expression.split( "\\|\\|" );
        }

        private String getFixedVersionSingle( String expression ) {
            // Only the last comparison of the chain is used: "<=1.4" gives "1.4", ">=1.0 <2.0"
            // gives ">=2.0", and an all-zero inclusive bound such as ">=0" gives none.
            List<Xpr> xprs = parseXpr( expression );
            Xpr xpr = CollectionFunctions.last( xprs );
            if ( xpr == null )
                return null;
            if ( xpr.isTerminal() ) {
                return isVersionZero( xpr ) ? null : xpr.ver;
            }
            if ( xpr.ope == Xpr.Op.LESS ) {
                return ">=" + xpr.ver;
            }
            return null;
        }

        private boolean isVersionZero( Xpr xpr ) {
            // Every dot-separated segment must be "0", as in "0" or "0.0.0".
            String tokens[] = xpr.ver.split( "\\." );
            for ( String token : tokens ) {
                if ( !"0".equals( token ) ) {
                    return false;
                }
            }
            return true;
        }

        private List<Xpr> parseXpr( String expression ) {
            List<String> singles = getAndTokens( expression );
            List<Xpr> xprs = new ArrayList<>( singles.size() );
            for ( String single : singles ) {
                Xpr xpr = Xpr.buildFrom( single );
                if ( xpr != null ) {
                    xprs.add( xpr );
                } else {
                    // Tokens that start with no known operator are logged through minlog and left
                    // out of the result.
                    Log.debug( "Unable to parse expression: [" + single + "]" );
                }
            }
            return xprs;
        }

        static private class Xpr {
            enum Op {
                /**
                 * Two-character operators precede ">" and "<" so that buildFrom, which takes the
                 * first prefix in declaration order, reads ">=1" as MOREEQ.
                 */
                MOREEQ(">="), LESSEQ("<="), EQUALS("="), MORE(">"), LESS("<"), CIRCA("~");

                private String text;

                private Op( String text ) {
                    this.text = text;
                }
            }

            private final Op ope;

            private final String ver;

            private Xpr( Op op, String version ) {
                this.ope = op;
                this.ver = version;
            }

            public boolean isTerminal() {
                // Only the inclusive operators "<=" and ">=" count as terminal.
                return this.ope == Op.LESSEQ || this.ope == Op.MOREEQ;
            }

            public String toString() {
                return "'" + this.ope.text + this.ver + "'";
            }

            static Xpr buildFrom( String text ) {
                // Returns null when no operator prefixes the text, for example "*" or a bare
                // "1.2".
                for ( Op op : Op.values() ) {
                    if ( text.startsWith( op.text ) ) {
                        return new Xpr( op, text.substring( op.text.length() ) );
                    }
                }
                return null;
            }

        }

        @Override
        public String toNormalForm( String expression ) {
            // we expand the expression considering it contains ranges or just a single
            // entry
            if ( "mm:*".equals( expression ) )
                return "[0,]";
            // Other expressions keep their "mm:" prefix, which singleRangeToNormalForm copes with
            // when splitting on operators.
            return rangesToNormalForm( expression );
        }

        private String rangesToNormalForm( String input ) {
            // Alternatives joined by "||" come out joined by a single "|", the form
            // DisjointVersionMatcher accepts.
            String[] ranges = input.split( "\\|\\|" );

            StringBuilder transformedRanges = new StringBuilder();
            for ( int i = 0; i < ranges.length; i++ ) {
                String range = ranges[i].trim();
                String transformedRange = singleRangeToNormalForm( range );
                transformedRanges.append( transformedRange );

                if ( i < ranges.length - 1 ) {
                    transformedRanges.append( "|" );
                }
            }

            return transformedRanges.toString();
        }

        private String singleRangeToNormalForm( String range ) {
            String lowerOperator = "[";
            // The upper end is inclusive whenever "<=" appears anywhere in the range; the lower
            // end is always written with "[" and defaults to "0".
            String upperOperator = range.contains( "<=" ) ? "]" : ")";
            String lowerBound = "0";
            String upperBound = "";

            // Splitting on the operators leaves the text before the first operator in parts[0]
            // (the "mm:" prefix or empty), so two parts mean one bound and three or more mean a
            // lower and an upper bound. For example, "mm:<2.0" gives "[0,2.0)" and "mm:>=1.0 <2.0"
            // gives "[1.0,2.0)".
            String[] parts = range.split( "<=|>=|<|>" );
            if ( parts.length == 2 ) {
                // handle single boundary
                String bare = range.startsWith( MARKER ) ? range.substring( MARKER.length() ).trim() : range;
                if ( bare.startsWith( ">" ) || bare.startsWith( ">=" ) ) {
                    lowerBound = parts[1].trim();
                    upperBound = ")";
                } else {
                    upperBound = parts[1].trim();
                }
            } else if ( parts.length >= 3 ) {
                // handle both lower and upper boundaries
                lowerBound = parts[1].trim();
                // With more than two operators, only the first and last bounds are kept.
                upperBound = parts[parts.length - 1].trim();
            }
            return lowerOperator + lowerBound + "," + upperBound + upperOperator;
        }

    }

    public static boolean isAbove( String version, String above ) {
        String[] v1Parts = version.split( "[\\.\\-]" );
        String[] v2Parts = above.split( "[\\.\\-]" );
        int numberParts = Math.max( v1Parts.length, v2Parts.length );

        for ( int i = 0; i < numberParts; i++ ) {
            // we skip the wildcard as it always matches
            if ( v2Parts.length > i && "*".equals( v2Parts[i] ) )
                continue;

            int version1Segment = versionPartToInteger( v1Parts, i );
            int version2Segment = versionPartToInteger( v2Parts, i );
            if ( version1Segment < version2Segment )
                return false;
            if ( version1Segment > version2Segment )
                return true;

            // if we reach this far it means they are the same so we keep going and test the
            // next segment
            // example: we are comparing 2.2.0.1 and 2.2.0.0 so once matter what we have to
            // look at the last numbers
        }

        // at this point we know they are the same number
        return false;
    }

    /**
     * Out-of-range indexes and text that Integer.parseInt rejects, such as "beta" or an
     * overflowing number, both read as 0.
     */
    private static int versionPartToInteger( String[] value, int index ) {
        if ( value.length <= index )
            return 0;
        try {
            return Integer.parseInt( value[index] );
        } catch ( NumberFormatException e ) {
            return 0;
        }
    }

    /**
     * Both sides are trimmed before being handed to CompareVersionUtil from the retire.js library.
     */
    public static boolean isBelow( String version, String under ) {
        return CompareVersionUtil.isUnder( version.trim(), under.trim() );
    }

    /**
     * Uses the same trimming as isBelow; called for ">=" comparisons and for the lower bound of
     * "ab:" expressions.
     */
    public static boolean isAtOrAbove( String version, String atOrAbove ) {
        return CompareVersionUtil.atOrAbove( version.trim(), atOrAbove.trim() );
    }
}
