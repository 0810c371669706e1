package ru.novosoft.mdf.impl;

import aquintos.utilities.Pair;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's rich text attribute value: an ODF text document kept as its zip
 * entries (name to bytes), identified by a UUID and stored in the repository under a file id.
 */
public interface MDFRichText {

  /**
   * The top-level ODF package entries (first path segment) that a rich text does not keep: the
   * package's own bookkeeping, metadata, settings and previews.
   */
  Set<String> IGNORED_ODT_CONTENTS = Collections.unmodifiableSet(new TreeSet<>(java.util.Arrays.asList(
      "mimetype", "META-INF", "meta.xml", "settings.xml", "manifest.rdf", "Thumbnails", "Configurations2")));

  String getUUID();

  /** The id under which the content is stored in the repository, or null. */
  String getFileId();

  /** The text without formatting. */
  String getPlainText();

  /** Whether the text carries direct (not style-based) formatting. */
  boolean hasDirectFormats();

  /** The ODF entries of the document (e.g. "content.xml") with their bytes. */
  Map<String, byte[]> getRichTextContent();

  /**
   * All entries of the document; each value pairs the bytes with a flag. With {@code load} the
   * content is loaded from the repository first if needed.
   */
  Map<String, Pair<byte[], Boolean>> getAllRichTextContent(boolean load);

  /** The HTML preview ("document.html" and its resources) with their bytes. */
  Map<String, byte[]> getHTMLPreviewContent();

  /** Whether content may be loaded from the repository at all. */
  boolean isLoadFromRepositoryEnabled();

  /** Whether the content is held in the local cache. */
  boolean isContentCached();

  /** Whether the content has been loaded from the repository. */
  boolean isLoadFromRepository();

  MDFOutermostPackage getOutermostPackage();

  void setOutermostPackage(MDFOutermostPackage outermostPackage);
}
