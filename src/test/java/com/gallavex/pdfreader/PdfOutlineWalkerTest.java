/*
 * Feeds PdfOutlineWalker hand-built outline trees and checks the flat rows it returns: document
 * order, nesting depth, cleaned titles, dropped entries, and the partial flag when a cycle or
 * nesting past MAX_DEPTH stops the walk. Item is a linked node with child and sibling fields whose
 * identity() is the object itself, so a cycle here is a node reached twice.
 */
package com.gallavex.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bounds on the chapter outline that the Chapters sidebar rests on. */
public class PdfOutlineWalkerTest {
    private static final class Item implements PdfOutlineWalker.Node {
        final String title;
        final int page;
        Item child, sibling;

        Item(String title, int page) { this.title = title; this.page = page; }

        @Override public PdfOutlineWalker.Node child() { return child; }
        @Override public PdfOutlineWalker.Node sibling() { return sibling; }
        @Override public String title() { return title; }
        @Override public int page() { return page; }
        @Override public Object identity() { return this; }
    }

    @Test public void walksInDocumentOrderWithDepths() {
        // The Europe title mixes spaces, a left-to-right mark, a newline and a tab. The walk
        // yields "Europe North": the mark is dropped, the newline and tab collapse to one space,
        // and the ends are trimmed. "Lost" points at page -1 and is left out, which leaves three
        // rows.
        Item intro = new Item("Intro", 0), maps = new Item("Maps", 2), europe = new Item(" Europe\u200E\n\tNorth ", 3), lost = new Item("Lost", -1);
        intro.sibling = maps;
        maps.child = europe;
        europe.sibling = lost;
        PdfOutlineWalker.Result result = PdfOutlineWalker.walk(intro, 5);
        assertFalse(result.partial);
        assertEquals(3, result.rows.length);
        assertEquals("Intro", result.rows[0].title);
        assertEquals("Maps", result.rows[1].title);
        assertEquals("Europe North", result.rows[2].title);
        assertEquals(1, result.rows[2].depth);
        assertEquals(3, result.rows[2].page);
    }

    @Test public void cyclesAndDepthBeyondTheLimitEndPartial() {
        Item first = new Item("First", 0), second = new Item("Second", 1);
        first.sibling = second;
        second.sibling = first;
        // The two siblings point at each other. The walk emits each once, then stops and marks the
        // result partial.
        PdfOutlineWalker.Result cycle = PdfOutlineWalker.walk(first, 2);
        assertTrue(cycle.partial);
        assertEquals(2, cycle.rows.length);

        Item root = new Item("Level 0", 0), deepest = root;
        // Builds a chain MAX_DEPTH + 5 levels below the root. The rows stop at depth MAX_DEPTH,
        // which gives MAX_DEPTH + 1 rows counting the root.
        for (int depth = 1; depth <= PdfOutlineWalker.MAX_DEPTH + 5; depth++) {
            deepest.child = new Item("Level " + depth, 0);
            deepest = deepest.child;
        }
        PdfOutlineWalker.Result deep = PdfOutlineWalker.walk(root, 1);
        assertTrue(deep.partial);
        assertEquals(PdfOutlineWalker.MAX_DEPTH + 1, deep.rows.length);
    }
}
