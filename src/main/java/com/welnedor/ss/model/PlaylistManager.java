package com.welnedor.ss.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a playlist in play order; each is an EditSettings.
 */
public class PlaylistManager {
    private final List<EditSettings> items = new ArrayList<>();

    public List<EditSettings> getItems() {
        return items;
    }
}
