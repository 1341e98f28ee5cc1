package com.valnomex.whitelabel.reader.helpers;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The reader's page index: one page per item in portrait; the first page alone, then pairs, in landscape. */
public class PageIndexTest {

    @Test
    public void portraitAndLandscapeItems() {
        PageIndex index = new PageIndex(0, 3); // 4 pages: landscape items [1] [2 3] [4]
        assertEquals(3, index.getPortraitMax());
        assertEquals(2, index.getLandscapeMax());
        int[] landscape = {0, 1, 1, 2};
        for (int page = 0; page < 4; page++) {
            index.setCurrent(page);
            assertEquals(page, index.getPortraitIndex());
            assertEquals(landscape[page], index.getLandscapeIndex());
        }
        index.setLandscapeIndex(0);
        assertEquals(0, index.getCurrent());
        index.setLandscapeIndex(1);
        assertEquals(1, index.getCurrent());
        index.setLandscapeIndex(2);
        assertEquals(3, index.getCurrent());
        assertEquals(2, new PageIndex(0, 4).getLandscapeMax()); // 5 pages end in the spread [4 5]
        assertEquals(3, new PageIndex(0, 5).getLandscapeMax()); // 6 pages end in [6] alone

        // Pages outside the issue stay in it.
        index.setCurrent(9);
        assertEquals(3, index.getCurrent());
        index.setPortraitIndex(-1);
        assertEquals(0, index.getCurrent());
        assertEquals(3, new PageIndex(7, 3).getCurrent());
    }
}
