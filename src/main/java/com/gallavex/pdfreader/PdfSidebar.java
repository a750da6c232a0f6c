/*
 * Shows a side panel that lists either page thumbnails or chapter bookmarks and opens the tapped
 * page through the Selection callback. Thumbnails render one at a time on a single worker thread
 * through PdfRenderSession. Results come back through the main-thread handler into a byte-sized
 * LRU cache, and failed pages are remembered. Chapters load lazily through PdfOutlineClient, whose
 * progress is tracked in outlineState and shown as status text. attach must supply a file and page
 * count before any row appears, and dispose ends rendering and outline work for good.
 */
package com.gallavex.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Fields are read and written on the main thread; the worker lambda touches only session and the
 * file, page and count it was handed.
 */
final class PdfSidebar extends LinearLayout {
    /**
     * Receives a zero-based page that has already been checked against count.
     */
    interface Selection { void openPage(int p); }
    private final NavigatorAdapter adapter = new NavigatorAdapter();
    private final ListView list;
    private final LinearLayout tabs;
    private final Button pages, chaptersTab;
    private final TextView chapterStatus;
    private final PdfRenderSession session;
    private final Selection selection;
    private final String documentKey;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Keyed by zero-based page, and sizeOf counts bytes, so the limit is 8,388,608 bytes. At 4
     * bytes per pixel, a 200x283 thumbnail takes 226,400 bytes, so about 37 fit.
     */
    private final LruCache<Integer,Bitmap> cache = new LruCache<Integer,Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(Integer k, Bitmap b) { return b.getByteCount(); }
    };
    /**
     * Pages whose render returned null or threw; scheduleThumbnail skips them until attach clears
     * the set.
     */
    private final HashSet<Integer> failed = new HashSet<>();
    private File file;
    private Runnable modeChanged;
    private PdfOutlineClient outlineClient;
    private PdfIndex.Entry[] index;
    private ReaderTheme theme = ReaderTheme.light();
    /**
     * Holds one of "not_requested", "loading", "ok", "partial", "timeout", "busy", "error" or
     * "limit"; loadChapters never retries after "ok", "partial" or "limit".
     */
    private String outlineState = "not_requested";
    /**
     * current is the zero-based reader page and active is the chapter row for it. count stays 0
     * until attach, which keeps the adapter empty.
     */
    private int current, active = -1, count;
    /**
     * Height-over-width ratio used to size thumbnail rows whose bitmap is not cached yet; attach
     * replaces it.
     */
    private float firstRatio = 1.414214f;
    /**
     * busy is true while one render is in flight; closed is set once by dispose and never cleared.
     */
    private boolean chapters, showing, busy, closed;
    /**
     * While this returns true, scheduleThumbnail starts nothing; resumeThumbnails is the way to
     * restart afterwards.
     */
    private BooleanSupplier defer = () -> false;

    PdfSidebar(Context context, String key, Selection selection) {
        // Entries are looked up by key here so the chapter list has content before attach supplies
        // its own.
        super(context); session = new PdfRenderSession(context); documentKey = key; index = PdfIndex.entries(key); this.selection = selection;
        setOrientation(VERTICAL); setBackgroundColor(theme.surface); setPadding(dp(2),dp(2),dp(2),0); setClickable(true); setContentDescription("PDF navigation");
        tabs = new LinearLayout(context); tabs.setOrientation(HORIZONTAL); pages = tab("Pages"); chaptersTab = tab("Chapters");
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT; weight 1 on width 0 splits the row evenly
        // between the two tabs.
        tabs.addView(pages,new LayoutParams(0,-2,1)); tabs.addView(chaptersTab,new LayoutParams(0,-2,1)); addView(tabs,new LayoutParams(-1,-2));
        chapterStatus = new TextView(context); chapterStatus.setTextSize(12); chapterStatus.setPadding(dp(6), dp(10), dp(6), dp(10));
        chapterStatus.setVisibility(GONE); addView(chapterStatus, new LayoutParams(-1, -2));
        pages.setOnClickListener(v -> setMode(false)); chaptersTab.setOnClickListener(v -> setMode(true));
        list = new ListView(context); list.setBackgroundColor(theme.surface); list.setDivider(new ColorDrawable(theme.border)); list.setDividerHeight(dp(1)); list.setCacheColorHint(Color.TRANSPARENT); list.setAdapter(adapter);
        // In chapter mode a row maps to its entry's page. Any page outside 0..count-1, including
        // every tap before attach when count is 0, is ignored.
        list.setOnItemClickListener((p,v,position,id)->{ if (position>=0&&position<adapter.getCount()){ int page=chapters? index[position].page:position; if(page>=0&&page<count) this.selection.openPage(page);}});
        // Every scroll event asks for a thumbnail; the busy flag keeps this to one render at a
        // time.
        list.setOnScrollListener(new AbsListView.OnScrollListener(){public void onScrollStateChanged(AbsListView v,int s){scheduleThumbnail();}public void onScroll(AbsListView v,int f,int vis,int total){scheduleThumbnail();}});
        // Height 0 with weight 1 lets the list take all space left under the tabs and status line.
        addView(list,new LayoutParams(-1,0,1)); updateTabs();
    }
    /**
     * Rounds dp to pixels; at density 2.75, dp(48) gives 132.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private Button tab(String text){Button b=new Button(getContext());b.setText(text);b.setAllCaps(false);b.setTextSize(11);b.setMinimumWidth(0);b.setMinWidth(0);b.setPadding(dp(2),0,dp(2),0);/*Both minimum heights keep the tab at an accessible 48dp.*/b.setMinHeight(dp(48));b.setMinimumHeight(dp(48));return b;}
    /**
     * Rebinds visible rows and invalidates the rest so recycled rows pick up the new colours.
     */
    void applyTheme(ReaderTheme next){if(next==null)return;theme=next;setBackgroundColor(theme.surface);list.setBackgroundColor(theme.surface);list.setDivider(new ColorDrawable(theme.border));updateTabs();updateChapterStatus();updateVisible();list.invalidateViews();}
    /**
     * A gate that returns true pauses thumbnails with no retry timer, so the caller must call
     * resumeThumbnails once it turns false.
     */
    void setOnModeChanged(Runnable r){modeChanged=r;} void setPriorityGate(BooleanSupplier busyGate){defer=busyGate;} void resumeThumbnails(){scheduleThumbnail();}
    /**
     * Resets the cache and failures because page numbers now refer to another file, and closes a
     * bookmark request still in flight for the previous one. Bookmarks passed in count as a
     * completed outline.
     */
    void attach(File source,int pageCount,PdfIndex.Entry[] entries,float ratio){if(outlineClient!=null){outlineClient.close();outlineClient=null;}firstRatio=ratio;file=source;count=pageCount;index=entries.clone();outlineState=index.length>0?"ok":"not_requested";active=PdfIndex.active(index,current);cache.evictAll();failed.clear();adapter.notifyDataSetChanged();updateTabs();updateChapterStatus();if(modeChanged!=null)modeChanged.run();if(showing){revealCurrent();if(chapters)loadChapters();}}
    private void updateTabs(){PremiumControls.button(pages,theme,!chapters);PremiumControls.button(chaptersTab,theme,chapters);}
    /**
     * The status shows only in chapter mode when there are no entries or the index is partial, so
     * the "ok" text appears only for an outline that parsed empty. Unknown states fall back to the
     * loading text.
     */
    private void updateChapterStatus(){chapterStatus.setTextColor(theme.text);chapterStatus.setVisibility(chapters&&(index.length==0||"partial".equals(outlineState))?VISIBLE:GONE);String message;switch(outlineState){case"loading":message="Reading PDF bookmarks…";break;case"ok":message="No embedded chapter bookmarks in this PDF. Use Pages.";break;case"partial":message=index.length>0?"Partial bookmark index.":"No usable chapter bookmarks found. Use Pages.";break;case"timeout":message="Bookmark reading timed out. Tap Chapters to retry.";break;case"busy":case"error":message="Chapter index unavailable. Tap Chapters to retry.";break;case"limit":message="Document too large for this chapter index. Use Pages.";break;default:message="Reading PDF bookmarks…";}chapterStatus.setText(message);}
    /**
     * Runs at most one client. On completion it swaps in the parsed entries and recomputes active,
     * but refreshes rows only if chapter mode is still on. States such as "timeout", "busy" and
     * "error" leave the guard open, so a later tap can retry.
     */
    private void loadChapters(){if(closed||file==null||outlineClient!=null||"ok".equals(outlineState)||"partial".equals(outlineState)||"limit".equals(outlineState))return;outlineState="loading";updateChapterStatus();outlineClient=new PdfOutlineClient(getContext(),file,count,(state,parsed)->{if(closed)return;outlineClient=null;outlineState=state;index=parsed;active=PdfIndex.active(parsed,current);if(chapters){adapter.notifyDataSetChanged();updateChapterStatus();revealCurrent();}});outlineClient.start();}
    /**
     * Tapping the tab that is already active still reaches loadChapters or scheduleThumbnail,
     * which is how a failed outline or a stalled thumbnail is retried.
     */
    void setMode(boolean value){if(chapters!=value){chapters=value;adapter.notifyDataSetChanged();updateTabs();updateChapterStatus();if(modeChanged!=null)modeChanged.run();int target=chapters?active:current;if(target>=0&&target<adapter.getCount())list.setSelection(target);revealCurrent();}if(chapters)loadChapters();else scheduleThumbnail();}
    /**
     * The outline is requested only when the panel goes from hidden to shown in chapter mode;
     * otherwise showing resumes thumbnails.
     */
    boolean isChapters(){return chapters;} void showPanel(boolean value){boolean wasVisible=showing;showing=value;setVisibility(value?VISIBLE:GONE);if(value){revealCurrent();if(chapters&&!wasVisible)loadChapters();else scheduleThumbnail();}}
    /**
     * active is kept current even while hidden, so the right row is highlighted when the panel
     * opens.
     */
    void onPage(int page){current=page;active=PdfIndex.active(index,page);if(!showing)return;updateVisible();revealCurrent();}
    /**
     * Scrolls only when the target is off screen; the thumbnail request is posted so it runs after
     * the list has laid out its new positions.
     */
    private void revealCurrent(){if(!showing)return;int target=chapters?active:current;if(target>=0&&target<adapter.getCount()&&(target<list.getFirstVisiblePosition()||target>list.getLastVisiblePosition()))list.setSelection(target);list.post(this::scheduleThumbnail);}
    /**
     * Tabs stack when the panel is narrower than 106dp times the font scale, which is floored at
     * 1. At scale 1.3 the cutoff is 137.8dp. Rows are rebound after layout because thumbnail
     * height follows panel width.
     */
    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){super.onSizeChanged(width,height,oldWidth,oldHeight);if(width>0&&width!=oldWidth&&list!=null){float fontScale=Math.max(1f,getResources().getConfiguration().fontScale);int stacked=width<dp(106f*fontScale)?VERTICAL:HORIZONTAL;tabs.setOrientation(stacked);for(Button tab:new Button[]{pages,chaptersTab})tab.setLayoutParams(stacked==HORIZONTAL?new LayoutParams(0,-2,1):new LayoutParams(-1,-2));list.post(()->{if(!closed){updateVisible();scheduleThumbnail();}});}}
    /**
     * Rebinds on-screen rows in place without notifyDataSetChanged; rows whose position is past
     * the current count, as after a mode switch, are left alone.
     */
    private void updateVisible(){for(int i=0;i<list.getChildCount();i++){View v=list.getChildAt(i);if(v instanceof Row){Row row=(Row)v;if(row.position<adapter.getCount())row.bind(row.position);}}}
    /**
     * Renders at most one thumbnail at a time: busy blocks new requests until the result is posted
     * back, and each result schedules the next uncached, unfailed visible page. File and count are
     * captured on the UI thread so a later attach cannot change a running job, and a result for a
     * file that a later attach replaced is dropped. A null result marks the page failed, so it is
     * not retried until the next attach, and the bitmap is recycled if the panel closed or the file
     * changed meanwhile.
     */
    private void scheduleThumbnail(){if(closed||!showing||chapters||busy||file==null||count==0||list.getChildCount()==0||defer.getAsBoolean())return;int first=Math.max(0,list.getFirstVisiblePosition()),last=Math.min(count-1,list.getLastVisiblePosition());int page=-1;for(int i=first;i<=last;i++)if(cache.get(i)==null&&!failed.contains(i)){page=i;break;}if(page<0)return;int pageIndex=page;int total=count;File source=file;busy=true;worker.execute(()->{Bitmap b=null;try{b=session.thumbnail(source,pageIndex,total).bitmap;}catch(Exception|OutOfMemoryError e){try{session.close();}catch(RuntimeException ignored){}}final Bitmap bitmap=b;ui.post(()->{busy=false;if(closed||source!=file){if(bitmap!=null)bitmap.recycle();if(closed)return;}else if(bitmap==null)failed.add(pageIndex);else cache.put(pageIndex,bitmap);if(showing&&!chapters){updateVisible();scheduleThumbnail();}});});}
    /**
     * Repeated calls do nothing. session.close is queued behind any running render, and a result
     * posted later is recycled because closed is set.
     */
    void dispose(){if(closed)return;closed=true;showing=false;if(outlineClient!=null){outlineClient.close();outlineClient=null;}worker.execute(()->{try{session.close();}catch(RuntimeException ignored){}});worker.shutdown();cache.evictAll();}
    /**
     * Shows no rows until count is positive, in both modes; recycled Row views are rebound rather
     * than recreated.
     */
    private final class NavigatorAdapter extends BaseAdapter{public int getCount(){return count<=0?0:(chapters?index.length:count);}public Object getItem(int p){return chapters?index[p]:p;}public long getItemId(int p){return p;}public View getView(int p,View v,ViewGroup g){Row row=v instanceof Row?(Row)v:new Row();row.bind(p);return row;}}
    /**
     * bind resets every property for both modes because one Row may be reused across a mode
     * switch. Chapter indent is 3+min(depth,4)*9 dp, so depth 2 gives 21dp and depth 6 caps at
     * 39dp. Thumbnail height comes from panel width minus 8dp (128dp before first layout) and the
     * bitmap or first ratio, with 44dp and 192dp passed as bounds. Layout params change only when
     * the height differs.
     */
    private final class Row extends LinearLayout{final ImageView picture;final TextView label;int position;Row(){super(PdfSidebar.this.getContext());setOrientation(VERTICAL);setGravity(Gravity.CENTER_HORIZONTAL);setPadding(dp(2),dp(3),dp(2),dp(3));picture=new ImageView(getContext());picture.setScaleType(ImageView.ScaleType.FIT_CENTER);picture.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);addView(picture,new LayoutParams(-1,dp(120)));label=new TextView(getContext());label.setTextSize(11);label.setTextColor(theme.text);label.setGravity(Gravity.CENTER);label.setPadding(dp(1),dp(2),dp(1),dp(1));addView(label,new LayoutParams(-1,-2));}void bind(int p){position=p;boolean cur=chapters?p==active:p==current;setBackgroundColor(cur?theme.accent:theme.surface);label.setTextColor(cur?theme.textOnAccent:theme.text);label.setTypeface(null,cur?Typeface.BOLD:Typeface.NORMAL);if(chapters){picture.setVisibility(GONE);picture.setImageDrawable(null);PdfIndex.Entry target=index[p];label.setGravity(Gravity.START);label.setTextSize(12);label.setPadding(dp(3+Math.min(target.depth,4)*9),dp(5),dp(3),dp(5));label.setText(target.title+"\nPage "+(target.page+1));}else{picture.setVisibility(VISIBLE);label.setPadding(dp(1),dp(2),dp(1),dp(1));label.setGravity(Gravity.CENTER);label.setTextSize(11);Bitmap b=cache.get(p);int width=PdfSidebar.this.getWidth();if(width<=0)width=dp(128);float ratio=b==null?firstRatio:(float)b.getHeight()/Math.max(1,b.getWidth());int thumbnailHeight=PdfIndex.thumbnailHeight(width-dp(8),ratio,dp(44),dp(192));ViewGroup.LayoutParams dimensions=picture.getLayoutParams();if(dimensions.height!=thumbnailHeight){dimensions.height=thumbnailHeight;picture.setLayoutParams(dimensions);}if(b==null)picture.setImageDrawable(null);else picture.setImageBitmap(b);picture.setBackgroundColor(b==null?theme.surfaceAlt:0);label.setText("Page "+(p+1)+(failed.contains(p)?" · Preview unavailable":""));}setContentDescription(label.getText().toString()+(cur?", current":""));}}
}
