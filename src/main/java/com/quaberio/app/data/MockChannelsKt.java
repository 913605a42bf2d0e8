package com.quaberio.app.data;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class MockChannelsKt {
  /**
   * Eight fixed names with "All" at index 0; the getter returns this same list.
   */
  private static final List<String> DEFAULT_CATEGORIES = CollectionsKt.listOf(new String[]{"All", "News", "Sports", "Movies", "Entertainment", "Kids", "Documentary", "Music"});

  public static final List<String> getDEFAULT_CATEGORIES() {
      return DEFAULT_CATEGORIES;
  }
}
