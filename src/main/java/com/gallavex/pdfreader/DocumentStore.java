/*
 * Keeps imported PDFs in a private folder, one directory per document named by the SHA-256 hex of
 * its bytes, holding document.pdf and metadata.json. importPdf copies a content URI into a
 * ".import-" stage directory through a bounded transfer, checks the page count, writes metadata
 * and renames the stage into place. get, list and remove read or drop committed directories.
 * Directory changes and ACTIVE_STAGES are guarded by the shared static LOCK, so cleanStaging can
 * delete leftover ".import-" and ".removed-" directories without touching a stage still in use.
 */
package com.gallavex.pdfreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class DocumentStore {
    static final long MAX_IMPORT_BYTES = 1024L * 1024L * 1024L, MIN_FREE_BYTES = 64L * 1024L * 1024L;
    private static final Object LOCK = new Object();
    /**
     * Stages currently being filled; cleanStaging skips these, and discardStage drops the entry
     * once a stage is finished.
     */
    private static final Set<File> ACTIVE_STAGES = new HashSet<>();
    final Context context; final File root;
    DocumentStore(Context context) throws IOException { this.context = context.getApplicationContext(); root = new File(this.context.getFilesDir(), "personal-pdfs-v1"); if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create private library"); }
    /**
     * Exactly 64 lowercase hex characters, the length of a hex SHA-256 digest, so an id can never
     * contain a path separator.
     */
    static boolean validId(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    private File directory(String id) throws IOException { if (!validId(id)) throw new IOException("Invalid document ID"); return new File(root, id); }

    /**
     * Each byte becomes two lowercase digits, high nibble first: 0xAB gives v=171, 171>>>4=10 'a',
     * 171&15=11 'b', so "ab".
     */
    private static String hex(byte[] bytes) { char[] out = new char[bytes.length*2]; for(int i=0;i<bytes.length;i++){int v=bytes[i]&255;out[2*i]="0123456789abcdef".charAt(v>>>4);out[2*i+1]="0123456789abcdef".charAt(v&15);} return new String(out); }
    /**
     * Falls back to "Document.pdf" when the provider has no name or the query throws; control
     * characters and slashes become underscores, and ".pdf" is appended unless already present in
     * any case, e.g. "a/b.PDF" becomes "a_b.PDF", so results reach at most 164 characters.
     */
    private String name(Uri uri) {
        String result = null;
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (c != null && c.moveToFirst()) result = c.getString(0); }
        catch (RuntimeException ignored) {}
        if (result == null || result.trim().isEmpty()) result = "Document.pdf";
        if (result.length() > 160) result = result.substring(0,160);
        result = result.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
        if (result.length() > 160) result = result.substring(0,160);
        return result.toLowerCase(Locale.ROOT).endsWith(".pdf") ? result : result + ".pdf";
    }
    private void discardStage(File stage) { try { deleteTree(stage); } finally { synchronized (LOCK) { ACTIVE_STAGES.remove(stage); } } }

    /**
     * Copies into stage/document.pdf while hashing, calling ticket.check() around each blocking
     * step so a cancelled transfer stops between reads. The limit test is written as total > MAX -
     * read so it cannot overflow: total at 1 GiB minus 10 bytes with a 64 KiB read throws.
     */
    private Transfer transfer(Uri uri, File stage, BoundedProviderTransfer.Ticket ticket) throws Exception {
        ticket.check(); String displayName = name(uri); ticket.check(); File target = new File(stage, "document.pdf");
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0, nextFreeProbe = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException("File is unavailable");
            byte[] buffer = new byte[64 * 1024]; int read, callbacks = 0;
            // Free space is probed every 4 MiB, keeping the minimum reserve plus one probe interval available.
            while (true) { ticket.check(); read = in.read(buffer); ticket.check(); if (read == -1) break; callbacks = ticket.progress(read, callbacks); if (read == 0) continue; if (read < 0 || read > buffer.length || total > MAX_IMPORT_BYTES - read) throw new IOException("PDF exceeds 1 GiB import limit or invalid read"); if (total >= nextFreeProbe) { if (root.getUsableSpace() < read + MIN_FREE_BYTES + 4L * 1024L * 1024L) throw new IOException("Not enough free storage"); nextFreeProbe = total + 4L * 1024L * 1024L; } out.write(buffer,0,read); digest.update(buffer,0,read); total += read; }
            // Synced before close so the bytes are on disk before the stage can be renamed into
            // the library.
            ticket.check(); out.getFD().sync();
        }
        ticket.check(); if (total == 0) throw new IOException("Empty file");
        return new Transfer(displayName, hex(digest.digest()), total);
    }

    Document importPdf(Uri uri) throws Exception { return importPdf(uri, BoundedProviderTransfer.TIMEOUT_MS); }

    Document importPdf(Uri uri, long timeoutMilliseconds) throws Exception {
        if (timeoutMilliseconds <= 0 || timeoutMilliseconds > BoundedProviderTransfer.TIMEOUT_MS) throw new IOException("Invalid import timeout");
        if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("Open a PDF from Android Files");
        File stage = new File(root, ".import-" + UUID.randomUUID());
        // Creating and registering the stage together under LOCK means cleanStaging never sees it
        // unregistered.
        synchronized (LOCK) {
            if (!stage.mkdir()) throw new IOException("Cannot create temporary file");
            ACTIVE_STAGES.add(stage);
        }
        // The worker runs transfer on this stage, and discardStage is handed over as the cleanup
        // callback.
        Transfer transfer = BoundedProviderTransfer.run(ticket -> transfer(uri, stage, ticket), () -> discardStage(stage), timeoutMilliseconds);
        // The finally block runs discardStage; after a successful rename the stage path no longer
        // exists, so it only clears the ACTIVE_STAGES entry.
        try {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Import cancelled");
            File source = new File(stage,"document.pdf"); String id = transfer.id; File target = directory(id);
            // Bytes already in the library return the existing entry, so importing the same file
            // twice yields one document.
            synchronized (LOCK) { if (target.exists()) return get(id); }
            final int pages;
            try (PdfRenderSession preflight = new PdfRenderSession(context)) { pages = preflight.inspect(source).count; if (pages < 1 || pages > 100000) throw new IOException("Unsupported page count (1–100000)"); }
            JSONObject meta = new JSONObject(); meta.put("id", id); meta.put("name", transfer.name); meta.put("pages", pages); meta.put("added", System.currentTimeMillis()); meta.put("bytes", transfer.bytes);
            try (FileOutputStream out = new FileOutputStream(new File(stage,"metadata.json"))) { out.write(meta.toString().getBytes(StandardCharsets.UTF_8)); out.getFD().sync(); }
            // Checked again under LOCK because another import of the same bytes may have committed
            // while pages were counted; the rename moves PDF and metadata into place in one step.
            synchronized (LOCK) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Import cancelled");
                if (target.exists()) return get(id);
                if (!stage.renameTo(target)) throw new IOException("Cannot commit PDF to library");
                return get(id);
            }
        } finally { discardStage(stage); }
    }

    /**
     * A document counts only if both files exist, metadata is at most 64 KiB, its id matches, its
     * byte count equals the PDF length and pages is at least 1; JSON errors become IOException.
     */
    Document get(String id) throws IOException {
        synchronized (LOCK) {
        try { File dir=directory(id), file=new File(dir,"document.pdf"), metadata=new File(dir,"metadata.json"); if (!file.isFile() || !metadata.isFile() || metadata.length() > 65536) throw new IOException("Document unavailable"); ByteArrayOutputStream buffer=new ByteArrayOutputStream(); try(InputStream in=new FileInputStream(metadata)){LocalFiles.copy(in,buffer);} JSONObject meta=new JSONObject(buffer.toString("UTF-8")); int pages=meta.getInt("pages"); long bytes=meta.getLong("bytes"); if(!id.equals(meta.getString("id")) || bytes != file.length() || pages < 1) throw new IOException("Document metadata invalid"); return new Document(id,meta.getString("name"),file,pages,meta.getLong("added"),bytes); }
        catch(IOException error){ throw error; } catch(Exception error){ throw new IOException("Cannot read library document", error); }
        }
    }
    /**
     * Only names passing validId are read, so stage and removal directories are ignored;
     * unreadable entries are skipped and the rest sorted newest first.
     */
    List<Document> list() { synchronized (LOCK) { List<Document> out = new ArrayList<>(); File[] children = root.listFiles(); if(children!=null) for(File child:children) if(validId(child.getName())) try{out.add(get(child.getName()));}catch(IOException ignored){} out.sort((left,right)->Long.compare(right.added,left.added)); return out; } }
    void remove(String id) throws IOException {
        synchronized (LOCK) {
            // Renaming first makes the document vanish from get and list at once; a partly deleted
            // ".removed-" leftover is later cleared by cleanStaging. Saved positions under
            // "position.<id>." are dropped even when no directory existed.
            File dir=directory(id), cleanup=new File(root, ".removed-" + UUID.randomUUID());
            if(dir.exists() && !dir.renameTo(cleanup)) throw new IOException("Cannot remove local copy");
            deleteTree(cleanup); SharedPreferences prefs=context.getSharedPreferences("gallavex_pdf_reading_v1",Context.MODE_PRIVATE); SharedPreferences.Editor edit=prefs.edit(); String prefix="position." + id + ".";
            for(String key:prefs.getAll().keySet()) if(key.startsWith(prefix)) edit.remove(key); edit.apply();
        }
    }
    void cleanStaging() { synchronized (LOCK) { File[] children=root.listFiles(); if(children!=null) for(File child:children) if(!ACTIVE_STAGES.contains(child) && (child.getName().startsWith(".import-") || child.getName().startsWith(".removed-"))) deleteTree(child); } }
    /**
     * Children go first, since a non-empty directory cannot be deleted.
     */
    private static void deleteTree(File dir){ if(dir.isDirectory()) { File[] children=dir.listFiles(); if(children!=null) for(File child:children) deleteTree(child);} if(dir.exists()) dir.delete(); }

    private static final class Transfer { final String name, id; final long bytes; Transfer(String name, String id, long bytes) { this.name=name; this.id=id; this.bytes=bytes; } }
    /**
     * hash is always set equal to id, the content's SHA-256 hex.
     */
    static final class Document { final String id, hash, name; final File file; final int pages; final long added, bytes; Document(String id,String name,File file,int pages,long added,long bytes){this.id=id;hash=id;this.name=name;this.file=file;this.pages=pages;this.added=added;this.bytes=bytes;} }
}
