/*
 * Walks an outline tree depth-first with an explicit stack and turns each node that has a valid
 * page and a non-empty cleaned title into a PdfIndex.Entry. It caps depth, visited nodes and
 * entries. Reaching a cap, seeing a node a second time, an interrupt or a Node call that throws
 * all mark the Result partial instead of failing the walk. clean normalises titles and is also
 * used by PdfOutlineClient to recheck replies.
 */
package com.gallavex.pdfreader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/** Bounded, cycle-aware traversal of a PDF outline tree. */
final class PdfOutlineWalker {
    static final int MAX_DEPTH = 48;
    static final int MAX_VISITED = 4096;
    static final int MAX_ENTRIES = 1000;
    static final int MAX_TITLE = 240;

    /** Outline item as seen by the walker. */
    interface Node {
        Node child() throws Exception;

        Node sibling() throws Exception;

        String title() throws Exception;

        /** Zero-based destination page, or -1 if it cannot be resolved. */
        int page() throws Exception;

        Object identity();
    }

    private static final class Frame {
        final Node node;
        final int depth;

        Frame(Node node, int depth) {
            this.node = node;
            this.depth = depth;
        }
    }

    static final class Result {
        final PdfIndex.Entry[] rows;
        final boolean partial;

        Result(PdfIndex.Entry[] rows, boolean partial) {
            this.rows = rows;
            this.partial = partial;
        }
    }

    static String clean(String title) {
        if (title == null) return "";
        StringBuilder out = new StringBuilder();
        // The loop stops once MAX_TITLE chars have been collected.
        for (int i = 0; i < title.length() && out.length() < MAX_TITLE; ) {
            int cp = Character.codePointAt(title, i);
            i += Character.charCount(cp);
            if (Character.isISOControl(cp) || Character.isWhitespace(cp)) {
                // A run of control or whitespace characters collapses to one space, and none is
                // added at the start; A, tab, newline, space, B becomes "A B".
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
                continue;
            }
            // Format characters such as BiDi controls are dropped.
            if (Character.getType(cp) == Character.FORMAT) continue;
            // A supplementary code point needs two chars and is dropped when only one slot
            // remains, so a surrogate pair is never split.
            if (out.length() + Character.charCount(cp) <= MAX_TITLE) {
                out.appendCodePoint(cp);
            }
        }
        // trim removes the trailing space that whitespace at the end leaves behind.
        return out.toString().trim();
    }

    static Result walk(Node root, int pageCount) {
        ArrayList<PdfIndex.Entry> entries = new ArrayList<>();
        ArrayDeque<Frame> stack = new ArrayDeque<>();
        IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<>();
        if (root != null) stack.push(new Frame(root, 0));
        boolean partial = false;
        while (!stack.isEmpty()) {
            // The limits are checked before each pop, and reaching one leaves the remaining frames
            // unvisited.
            if (Thread.currentThread().isInterrupted() || visited.size() >= MAX_VISITED
                    || entries.size() >= MAX_ENTRIES) {
                partial = true;
                break;
            }
            Frame frame = stack.pop();
            Node node = frame.node;
            // Keyed by identity(), so an item reached again through a cycle or a shared link is
            // skipped and marks the result partial.
            if (visited.put(node.identity(), Boolean.TRUE) != null) {
                partial = true;
                continue;
            }
            try {
                // The sibling is pushed before the child so the child pops first, giving document
                // order: an item, then its subtree, then its next sibling.
                Node sibling = node.sibling();
                if (sibling != null) stack.push(new Frame(sibling, frame.depth));
            } catch (Exception ignored) {
                partial = true;
            }
            try {
                Node child = node.child();
                if (child != null) {
                    // Children below MAX_DEPTH are cut off, so entry depths range from 0 to 48.
                    if (frame.depth < MAX_DEPTH) stack.push(new Frame(child, frame.depth + 1));
                    else partial = true;
                }
            } catch (Exception ignored) {
                partial = true;
            }
            try {
                // A failing page or title drops only this entry, because its sibling and child
                // were already pushed.
                int page = node.page();
                String title = clean(node.title());
                if (page >= 0 && page < pageCount && !title.isEmpty()) {
                    entries.add(new PdfIndex.Entry(page, title, frame.depth));
                }
            } catch (Exception ignored) {
                partial = true;
            }
        }
        return new Result(entries.toArray(new PdfIndex.Entry[0]), partial);
    }
}
