/*
 * View that draws a word hint as a row of squares, one per character, with '*' standing for a
 * hidden character. setText rebuilds the row when the length changes or the text is empty,
 * shrinking squares to fit the width. It then gives each changed visible character a flip
 * animation that runs on its own thread. The animator threads and onDraw share the synchronized
 * letters list and the holders' fields, and a holder dropped by a rebuild is flagged recycled so
 * its animator stops.
 */
package com.callevik.quizonline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.callevik.quizonline.utils.QuizLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TipView extends View {

    private int tipSquareSize;
    private int tipSpacingSize;
    private int width;
    private int height;
    private Paint rectPaint;
    private Paint rectPaintReverse;
    private Paint letterPaint;
    private int textHeight;
    private int textY;

    private List<LetterHolder> letters;

    public TipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        customInit();
    }

    public TipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        customInit();
    }

    public TipView(Context context) {
        super(context);
        customInit();

    }

    private void customInit() {
        letters = Collections.synchronizedList(new ArrayList<LetterHolder>());

        tipSquareSize = (int) getContext().getResources().getDimension(R.dimen.tip_square_size);
        // Derived sizes; example: a 50 px square gives spacing 10, text height 30, text baseline
        // 50 and a view height of 70.
        tipSpacingSize = tipSquareSize / 5;
        textHeight = tipSquareSize - tipSpacingSize * 2;
        textY = tipSpacingSize * 2 + textHeight;
        height = tipSquareSize + tipSpacingSize * 2;

        rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Color.BLACK);

        rectPaintReverse = new Paint();
        rectPaintReverse.setStyle(Paint.Style.FILL);
        rectPaintReverse.setColor(Color.WHITE);

        letterPaint = new Paint();
        letterPaint.setColor(Color.BLACK);
        letterPaint.setTextSize(textHeight);
        letterPaint.setAntiAlias(true);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec, while height stays at the value computed in customInit.
        width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }


    public void setText(String newText) {
        QuizLog.d("Set text in tipview: " + newText);
        // Text of the same length reuses the existing holders, so only the changed positions
        // animate.
        if (newText == null || newText.length() == 0
                || letters.size() != newText.length()) {

            // mark all holders to recycle
            for (LetterHolder holder : letters) {
                holder.recycled = true;
            }

            letters.clear();

            if (newText == null || newText.length() == 0) {
                invalidate();
                return;
            }

            if (newText.length() > 0) {
                for (int i = 0; i < newText.length(); i++) {
                    LetterHolder holder = new LetterHolder();
                    String letter = newText.substring(i, i + 1);
                    if (!letter.equals("*")) {
                        holder.letter = letter;
                        // a letter already open in a new row shows at once, without the flip
                        holder.isReverse = true;
                    }
                    letters.add(holder);
                }
            }

            // All operands are ints, so the division truncates; example: width 720, 10 characters
            // and spacing 10 give (720-20-90)/10 = 61, above a 50 px default, so the default
            // stays; width 320 gives 21 and the squares shrink to 21.
            float squareSize = (width - 20 - tipSpacingSize * (newText.length() - 1))
                    / newText.length();
            int defaultSquareSize = (int) getContext().getResources().getDimension(R.dimen.tip_square_size);
            if (squareSize < defaultSquareSize) {
                tipSquareSize = (int) squareSize;
            } else
                tipSquareSize = defaultSquareSize;
            textHeight = tipSquareSize - tipSpacingSize * 2;
            // textY puts the baseline half a text height below the vertical middle of the view.
            textY = height / 2 + textHeight / 2;
        }

        // Visible characters that differ from their holder are set and flipped; right after a
        // rebuild the holders already match, so nothing animates, and '*' positions are never
        // touched.
        for (int i = 0; i < newText.length(); i++) {
            if (!newText.substring(i, i + 1).equals("*") &&
                    !letters.get(i).letter.equals(newText.substring(i, i + 1))) {
                letters.get(i).letter = newText.substring(i, i + 1);
                letters.get(i).startAnimate();
            }
        }

        invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Example: 5 squares of 50 with spacing 10 give 290, so on a 400 px view the first square
        // starts at x 55.
        int fullWidth = letters.size() * tipSquareSize + (letters.size() - 1) * tipSpacingSize;
        int x = width / 2 - fullWidth / 2;

        for (int i = 0; i < letters.size(); i++) {
            drawLetter(canvas, letters.get(i), x);
            x += tipSquareSize + tipSpacingSize;
        }

    }

    private void drawLetter(Canvas canvas, LetterHolder holder, int x) {

        int w = (int) letterPaint.measureText(holder.letter);
        // Spaces, which also stand for hidden characters, are drawn as a plain outline with no
        // scaling.
        if (!holder.letter.equals(" ")) {
            canvas.save();
            // Shifting by half the lost width keeps the square centered while it narrows; example:
            // size 50 at xScale 0.5 shifts by 12.5.
            canvas.translate(x + (float) tipSquareSize / 2 * (1 - holder.xScale), 0);
            canvas.scale(holder.xScale, 1);
            canvas.drawRect(0, tipSpacingSize, tipSquareSize, tipSpacingSize + tipSquareSize, holder.isReverse ? rectPaintReverse : rectPaint);

            if (holder.isReverse) {
                canvas.drawText(holder.letter, tipSquareSize / 2 - w / 2, textY, letterPaint);
                // The outline is drawn again over the white fill, so a revealed square keeps its
                // border.
                canvas.drawRect(0, tipSpacingSize, tipSquareSize, tipSpacingSize + tipSquareSize, rectPaint);
            }
            canvas.restore();

        } else {
            canvas.drawRect(x, tipSpacingSize, tipSquareSize + x, tipSpacingSize + tipSquareSize, rectPaint);
            canvas.drawText(holder.letter, x + tipSquareSize / 2 - w / 2, textY, letterPaint);
        }

    }

    private class LetterHolder {
        String letter = " ";
        boolean recycled = false;
        boolean isReverse = false;
        float xScale = 1;

        public LetterHolder() {
        }

        void startAnimate() {
            Thread animator = new Thread(new LetterAnimator(this));
            animator.start();
        }
    }

    private class LetterAnimator implements Runnable {
        static final int duration = 250; // 250 ms
        static final int steps = 8;

        LetterHolder holder;
        private boolean decrease = true;


        LetterAnimator(LetterHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            QuizLog.d("start letter animation: " + holder.letter);
            try {
                while (true) {
                    if (holder.recycled) {
                        return;
                    }

                    // Trace from 1: it shrinks to 0.75, 0.5 and 0.25, then 0 is clamped to 0.05
                    // and the direction flips; it grows to 0.3, 0.55 and 0.8, then 1.05 is clamped
                    // to 1, giving eight steps of 30 ms each.
                    if (decrease) {
                        holder.xScale -= 0.25f;
                        if (holder.xScale <= 0.05) {
                            holder.xScale = 0.05f;
                            decrease = false;
                        }
                    } else {
                        if (!holder.isReverse) {
                            // The square switches to its revealed look at its narrowest point.
                            holder.isReverse = true;
                        }
                        holder.xScale += 0.25f;
                        if (holder.xScale >= 1) {
                            holder.xScale = 1;
                        }
                    }

                    Thread.sleep(30);
                    // postInvalidate is used because this runs off the UI thread.
                    postInvalidate();

                    if (holder.xScale == 1 && !decrease) {
                        break;
                    }
                }

                QuizLog.d("stop letter animation: " + holder.letter);
            } catch (InterruptedException e) {
            }
        }
    }

}
