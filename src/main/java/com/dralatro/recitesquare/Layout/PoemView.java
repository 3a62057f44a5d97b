/*
 * A custom view that lays out a poem's title, author and content as centred text rows and plays
 * its recitation as a run of numbered mp3 segments, tinting the segment being played. setText
 * stores the data and asks for a new layout; onMeasure runs dataAnalyse once a width is known,
 * which builds the row list and counts segments, and onDraw paints the rows through dataShow.
 * startTutor, startPlay and the player's completion callback step mSndIndex through mSndNum files,
 * redrawing each time so the tint moves on. mSndIndex serves two roles: a running segment counter
 * during analysis and the current segment during playback.
 */
package com.dralatro.recitesquare.Layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Player.MyPlayer;
import com.dralatro.recitesquare.R;
import com.dralatro.recitesquare.Tools.MyFactory;
import com.dralatro.recitesquare.util.DensityUtil;

import java.io.File;
import java.util.ArrayList;

public class PoemView extends View {
    private static final String DIR_ASSETS = "speech/";
    private static final String DIR_CACHE = "tutor/";
    public static final int MODE_TEXT_CLICK = 2;  
    /**
     * Modes are bit flags stored in mMode; startTutor does nothing unless the MODE_CHANGE_COLOR
     * bit is set through setTextMode.
     */
    public static final int MODE_CHANGE_COLOR = 4;  

    private static final int COLOR_SPEECH = Color.argb(255, 0, 255, 255); 

    boolean is1920;
    boolean is2560;

    /**
     * One drawn line of text: yPos is its top, height is its font size plus spacing, sndIndex is
     * the global number of its first segment, and text holds its non-empty segments in order.
     */
    private class RowInfo {  
        private short yPos;
        private short height;
        private short sndIndex;  
        private int fontSize;
        private int fontColor;
        private ArrayList<String> text = new ArrayList<>();
    }
      
    private int FONTSIZE_TITLE = 33;
    private int FONTSIZE_AUTHOR = 24;
    private int FONTSIZE_CONTENT = 27;
    private int SPACING_DEFAULT = 13;
    private int SPACING_LONG = 21;

    private int COLOR_TITLE = Color.parseColor("#2E2D2D");
    private int COLOR_AUTHOR = Color.parseColor("#2E2D2D");
    private int COLOR_CONTENT = Color.parseColor("#2E2D2D");

    private ArrayList<RowInfo> mRowInfos = new ArrayList<>();
    private Paint mPaint = new Paint();
    private MResource mData = null;
    private int mMode = 0;	    
    private int mViewWidth = 0;	
    private int mViewHeight = 0;

    private short mSndIndex = 0;
    private short mSndNum = 0;
    private MyPlayer mMyPlayer = null;
    private String mPath = null;
    private boolean mIsAssets = false;
    private Context mContext = null;
    private boolean mIsPlaying = false;

    private OnTutorPlayEndListener mTutorPlayEndListener = null;

    public void setOnTutorPlayEndListener(OnTutorPlayEndListener listener) {
        mTutorPlayEndListener = listener;
    }

    public PoemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mPaint.setAntiAlias(true);
        
        getResources().getDisplayMetrics();

        FONTSIZE_TITLE = (int) getResources().getDimension(R.dimen.play_poem_title);
        FONTSIZE_AUTHOR = (int) getResources().getDimension(R.dimen.play_poem_author);
        FONTSIZE_CONTENT = (int) getResources().getDimension(R.dimen.play_poem_content);
        SPACING_DEFAULT = (int) getResources().getDimension(R.dimen.play_poem_spacing_default);
        SPACING_LONG = (int) getResources().getDimension(R.dimen.play_poem_spacing_long);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PoemView);
        // Numeric indices into R.styleable.PoemView; a value set in the layout XML overrides the
        // dimension resource read above, otherwise that resource value is kept.
        FONTSIZE_TITLE = a.getDimensionPixelSize(7, FONTSIZE_TITLE);
        FONTSIZE_AUTHOR = a.getDimensionPixelSize(1, FONTSIZE_AUTHOR);
        FONTSIZE_CONTENT = a.getDimensionPixelSize(3, FONTSIZE_CONTENT);
        SPACING_DEFAULT = a.getDimensionPixelSize(4, SPACING_DEFAULT);
        SPACING_LONG = a.getDimensionPixelSize(5, SPACING_LONG);
        COLOR_TITLE = a.getColor(6, COLOR_TITLE);
        COLOR_AUTHOR =a.getColor(0, COLOR_AUTHOR);
        COLOR_CONTENT = a.getColor(2, COLOR_CONTENT);
        a.recycle();                

        mNeedAnalyse = true;
        mMyPlayer = new MyPlayer();

        mMyPlayer.setPlayOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After each segment finishes, move to the next one; past the last, playback ends,
                // the tint is cleared by a redraw and onEnd fires, otherwise the next file starts.
                mSndIndex++;
                if (mSndIndex >= mSndNum) {
                    mIsPlaying = false;
                    invalidate();
                    if (mTutorPlayEndListener != null) {
                        mTutorPlayEndListener.onEnd();
                    }
                } else {
                    startPlay();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("ondraw", "onViewClicked: "+Thread.currentThread());
        if (mViewWidth <= 0 || mData == null) {
            return;
        }
        dataShow(canvas);
    }
  
    private boolean mNeedAnalyse;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width comes from the parent's spec, but the height becomes the laid-out text height
        // once analysis has produced a positive value.
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);  
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Analysis needs a width, so it is deferred until a measure pass reports one; setText sets
        // the flag again so new data is laid out on the next pass.
        if (mNeedAnalyse) {
            if (mViewWidth > 0) {
                mNeedAnalyse = false;
                mViewHeight = dataAnalyse();
            }
        }
        
        if (mViewHeight > 0) {
            measuredHeight = mViewHeight;
        }

        setMeasuredDimension(mViewWidth, measuredHeight);
    }
      
    private void myLog(char level, String msg) {
        switch(level) {
            case 'i':
                Log.i("MyPoemView", "rs-" + msg);
                break;
            case 'w':
                Log.w("MyPoemView", "rs-" + msg);
                break;
            case 'e':
                Log.e("MyPoemView", "rs-" + msg);
                break;
        }
    }
  
    public MResource getText() {
        return mData;
    }
  
    public void setText(MResource data) {
        mData = data;
        Log.d("setText", "setText: "+Thread.currentThread());
        // Content height may change with new text, so both a layout pass and a redraw are
        // requested.
        mNeedAnalyse = true; 
        requestLayout();  
        invalidate();  
    }

    public void startTutor(Context context, String id) {
        if ((mMode & MODE_CHANGE_COLOR) == 0) {
            return;
        }
        mSndIndex = 0;
        mIsPlaying= true;
        // Builds a prefix that startPlay completes with a 1-based segment number; for id "12" the
        // first file is <sdcard>/tutor/0_12_1.mp3, then 0_12_2.mp3 and so on.
        mPath = MyFactory.getSdcardPath(context) + "/" + DIR_CACHE + "0" + "_" + id + "_";
        startPlay();
    }

    private void startPlay() {
        if (mMyPlayer == null) {
            return;
        }
        
        // mSndIndex is 0-based while the file names start at 1.
        String filePath = mPath + (mSndIndex + 1) + ".mp3";
        Log.i("MyPoemView", filePath);
        if (mIsAssets) {
            mMyPlayer.start(mContext, filePath);
        } else {
            mMyPlayer.start(filePath);
        }
        // onStart fires for every segment, not only the first.
        if (null != mTutorPlayEndListener) {
            mTutorPlayEndListener.onStart();
        }

        invalidate();
    }

    public void stopTutor() {
        if (mMyPlayer == null || !mIsPlaying) {
            return;
        }
        mMyPlayer.stop();
        mIsPlaying = false;
        // Moves the index past every row's segment range, so for poems with fewer segments than
        // this dataShow tints nothing.
        mSndIndex = 10000;
        invalidate();
    }

    public void releaseTutor() {
        if (mMyPlayer == null) {
            return;
        }
        // After release the player is set to null, so later startPlay and stopTutor calls return
        // at once.
        mMyPlayer.stop();
        mMyPlayer.release();
        mMyPlayer = null;
        mIsPlaying = false;
    }

    public interface OnTutorPlayEndListener {
        void onStart();
        void onEnd();
    }

    public void setTextMode(int iMode) {
        this.mMode = iMode;
    }
  
    private void textOut(Canvas canvas, int x, int y, String textString) {
        // drawText takes a baseline, while y is the row's top; ascent is negative, so subtracting
        // it moves the text down by its ascent.
        canvas.drawText(textString, x, y - mPaint.getFontMetrics().ascent, mPaint);  
    }
  
    private int getTextWidth(ArrayList<String> text) {
        int cnt = text.size();
        int width = 0;
        
        for (int i = 0; i < cnt; i++) {
            width += (int) mPaint.measureText(text.get(i));  
        }
        return width;    
    } 
  
    private int addToRowInfos(
        int fontSize,
        int fontColor,
        int yPos,
        int spacing,
        String[] text) {  
  
        RowInfo rowInfo = new RowInfo();
  
        rowInfo.fontSize = fontSize;
        rowInfo.fontColor = fontColor;
        rowInfo.yPos = (short) yPos;
        // A spacing of -1 selects SPACING_DEFAULT; with font size 27 and spacing 13 the row is 40
        // pixels tall. The values are cast to short, so they must stay within its range.
        rowInfo.height = (short) (fontSize + (spacing == -1 ? SPACING_DEFAULT : spacing));
        // The row's first segment number is the running count before this row's segments are
        // added.
        rowInfo.sndIndex = mSndIndex;
          
        int cnt = text.length;
        for (int i = 0; i < cnt; i++) {  
            // Empty pieces, such as the middle of "a@@b", are dropped and get no segment number,
            // so "a@@b" yields two segments and advances the count by two.
            if (!text[i].equals("")) {  
                rowInfo.text.add(text[i]);
                mSndIndex++;
            }  
        }
          
        mRowInfos.add(rowInfo);
        // The row's bottom is returned as the top of the next row, so rows stack downward from 0.
        return rowInfo.yPos + rowInfo.height;
    }

    Point pt = new Point();
      
    private int dataAnalyse() {
        pt = new Point();
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getSize(pt);

        if (mViewWidth <= 0 || mData == null) {
            return 0;
        }  

        // Resets the running segment counter that addToRowInfos uses to number segments.
        mSndIndex = 0;
        mRowInfos.clear();

        int yPos = 0;

        String sentence = mData.getTitle();
        String[] text = sentence.split("@");
        // Title and author each form one row with the long spacing, and their segments are
        // numbered before the content's.
        yPos = addToRowInfos(FONTSIZE_TITLE, COLOR_TITLE, yPos, SPACING_LONG, text);

        sentence = mData.getAuthor();
        text = sentence.split("@");
        yPos = addToRowInfos(FONTSIZE_AUTHOR, COLOR_AUTHOR, yPos, SPACING_LONG, text);

        int nPos2, nPos = 0;

        // content rows are separated by '#', sound segments within a row by '@'
        sentence = mData.getContent();
        // Spaces are removed before splitting, so they never appear in drawn text or affect
        // segment boundaries.
        sentence = sentence.replaceAll(" ","");
        int nLen = sentence.length();
        // Walks the '#'-separated rows; "AB@CD#EF" gives rows [AB, CD] and [EF]. A trailing '#'
        // sets nPos to nLen and ends the loop without an extra row.
        while (nPos < nLen) {  
            nPos2 = sentence.indexOf("#", nPos);  

            if (nPos2 == -1) {
                text = sentence.substring(nPos, nLen).split("@");
                yPos = addToRowInfos(FONTSIZE_CONTENT, COLOR_CONTENT, yPos, -1, text);
                break;
            } else {
                text = sentence.substring(nPos, nPos2).split("@");
                yPos = addToRowInfos(FONTSIZE_CONTENT, COLOR_CONTENT, yPos, -1, text);
                nPos = nPos2 + 1;
            }
        }

        // mSndIndex now equals the total, which matches no row's segment range, so nothing is
        // tinted until startTutor resets it to 0.
        mSndNum = mSndIndex;

        return yPos;
    }

    private void dataShow(Canvas canvas) {
        int xPos;
        int rows = mRowInfos.size();
        for (int i = 0; i < rows; i++) {
            RowInfo rowInfo = mRowInfos.get(i);
            int cnt,width,charCnt;

            mPaint.setTextSize(rowInfo.fontSize);
            width = getTextWidth(rowInfo.text);
            // Centres the row using its width at the full font size, before any reduction below.
            xPos = (mViewWidth - width) / 2;

            cnt = rowInfo.text.size();
            charCnt = 0;
            for (int k = 0; k < cnt; k++) {
                charCnt += rowInfo.text.get(k).length();
            }
            // Rows longer than 26 characters are drawn 6 pixels smaller.
            if (charCnt >26 ) {
                mPaint.setTextSize(rowInfo.fontSize - 6);
            }
            for (int k = 0; k < cnt; k++) {
                String item = rowInfo.text.get(k);
                // A segment is tinted when its global number, row start plus position in the row,
                // equals the segment now playing.
                if (mSndIndex == rowInfo.sndIndex + k) {
                    mPaint.setColor(COLOR_SPEECH);
                } else {
                    mPaint.setColor(rowInfo.fontColor);  
                }
                // A row wider than the view gives a negative start; it is then drawn from a 28dp
                // left margin instead and may run past the right edge.
                if (xPos < 0) {
                    xPos = DensityUtil.dip2px(mContext, 28.0F);
                }
                textOut(canvas, xPos, rowInfo.yPos, item);
                // Each segment is drawn right after the previous one, so a row reads as one
                // continuous line.
                xPos += (int) mPaint.measureText(item);
            }
        }
    }

    public static boolean existsSpeech(Context context, String id) {
        // Makes sure the tutor folder exists, then reports whether the first segment file for this
        // id is present, using the same naming scheme as startTutor.
        String fileName = MyFactory.getSdcardPath(context) + "/" + DIR_CACHE;

        File file = new File(fileName);
        if (!file.exists()) {
            file.mkdir();
        }
        fileName += "0" + "_" + id + "_" + "1" + ".mp3";
        file = new File(fileName);
        return file.exists();
    }
}
