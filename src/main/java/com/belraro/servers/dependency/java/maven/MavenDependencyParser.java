/*
 * Reads Maven dependency-tree DOT edges of the form "a" -> "b" and turns each quoted coordinate
 * into a reference with group, artifact, packaging, version, scope and an optional flag.
 * Coordinates are colon-separated; their token count decides where the version and scope sit.
 * Parenthesised verbose entries are dropped unless they are marked as omitted duplicates.
 */
package com.belraro.servers.dependency.java.maven;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.servers.dependency.java.DotDependencyParser;

import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope("prototype")
public class MavenDependencyParser extends DotDependencyParser {

  public static final Logger log = LoggerFactory.getLogger(MavenDependencyParser.class);

  protected static final Pattern LINE_PATTERN = Pattern.compile("\"(.*)\" -> \"(.*)\"");

  private static final Pattern WHITELISTED_COMMENTS_PATTERN = Pattern.compile("(?i)(version managed from .*;)?\\s?omitted for duplicate\\)$");

  public MavenDependencyParser() {
    super(LINE_PATTERN);
  }

  @Override
  protected Reference parseReference(String text) {
    // A parenthesised entry survives only when its comment marks an omitted duplicate.
    if (isVerboseReference(text) && !isWhitelistedReference(text)) {
      return null;
    }
    boolean optional = false;
    String[] mains = text.split("\\s+");
    // Handles text with a trailing comment. For example, "(g:a:jar:1.0:compile - omitted for
    // duplicate)" keeps "g:a:jar:1.0:compile" once its leading parenthesis is removed.
    // "g:a:jar:1.0:compile (optional)" marks the reference optional.
    if (mains.length > 1) {
        text = mains[0];
        text = text.replaceFirst("^\\(", "");
        optional = "(optional)".equals(mains[1]);
    }
    final String[] tokens = text.split(":");
    if (tokens.length < 4) {
      return null;
    }
    String group = tokens[0];
    String artifact = tokens[1];
    String packaging = tokens[2];
    String version = tokens[3];

    BareDependency.Scope scope;
    // With 4 tokens there is no scope and the entry is treated as root, and with 5 the last token
    // is the scope. With 6 or 7 tokens the fourth token is skipped, the version is read from the
    // fifth and the scope from the sixth. For example, "g:a:jar:1.0:compile" gives version 1.0 and
    // scope compile.
    switch (tokens.length) {
      case 4:
        {
          scope = BareDependency.Scope.root;
          break;
        }
      case 5:
        {
          scope = parseScope(tokens[4]);
          break;
        }
      case 6:
        {
          version = tokens[4];
          scope = parseScope(tokens[5]);
          break;
        }
      case 7:
        {
          version = tokens[4];
          scope = parseScope(tokens[5]);
          break;
        }
      default:
        {
          log.warn("Unable to parse line: '{}', it's made of {} tokens!", text, tokens.length);
          scope = null;
        }
    }
    return scope == null ? null : new Reference(group, artifact, version, scope, packaging, optional);
  }

  boolean isVerboseReference(String text) {
    return text.startsWith("(") && text.endsWith(")");
  }

  boolean isWhitelistedReference(String text) {
    // Needs exactly one " - " separator. The part after it must fully match, case-insensitively,
    // an optional "version managed from ...;" followed by "omitted for duplicate)". For example,
    // "(g:a:jar:1:compile - omitted for duplicate)" passes.
    String[] splits = text.split("\\s-\\s");
    if (splits.length != 2) {
      return false;
    }

    if (WHITELISTED_COMMENTS_PATTERN.matcher(splits[1]).matches()) {
      return true;
    }

    return false;
  }
}
