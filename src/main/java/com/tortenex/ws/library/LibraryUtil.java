/*
 * Static helpers over StorageItem: toGuidList maps items to their ids in list order, and
 * itemToTypeString returns the item type's display name, or null when the item or its type is
 * null.
 */
package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that contains various helper methods.
 */
public final class LibraryUtil {

  private LibraryUtil() {
    super();
  }

  public static List<Guid> toGuidList(List<StorageItem> items) {
    List<Guid> guids = new ArrayList<>();
    for (StorageItem item : items) {
      guids.add(item.getId());
    }
    return guids;
  }

  public static String itemToTypeString(StorageItem storageItem) {
    if (storageItem == null) {
      return null;
    }

    StorageItemType itemType = storageItem.getItemType();
    if (itemType == null) {
      return null;
    }

    return itemType.getDisplayName();
  }
}
