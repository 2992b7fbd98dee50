/*
 * A small working replacement for LockPatternActivity of the android-lockpattern library
 * (group.pals.android.lib.ui.lockpattern), which no registry here serves. It keeps only what this
 * project uses: a 3x3 grid to draw a pattern on, create mode (draw twice, at least 4 dots) and
 * compare mode. A pattern is encoded as the chars '1'..'9' of the cells (row by row).
 */
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockPatternActivity extends Activity {
	public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".create_pattern";
	public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
	/** char[]: the pattern to compare with (input), or the created pattern (result). */
	public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".pattern";

	private static final int MIN_CELLS = 4;

	protected LinearLayout mLayoutRoot;
	protected TextView mTextInfo;
	protected LockPatternView mLockPatternView;
	// First pattern of create mode, waiting for its confirmation.
	private char[] mFirstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutRoot = new LinearLayout(this);
		mLayoutRoot.setOrientation(LinearLayout.VERTICAL);
		mLayoutRoot.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		mLayoutRoot.setPadding(padding, padding, padding, padding);

		mTextInfo = new TextView(this);
		mTextInfo.setGravity(Gravity.CENTER);
		mTextInfo.setTextSize(18);
		mLayoutRoot.addView(mTextInfo, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mLockPatternView = new LockPatternView(this);
		mLayoutRoot.addView(mLockPatternView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(mLayoutRoot);

		if (ACTION_CREATE_PATTERN.equals(getIntent().getAction()))
			mTextInfo.setText("Draw an unlock pattern (at least " + MIN_CELLS + " dots)");
		else
			mTextInfo.setText("Draw your unlock pattern");
	}

	/**
	 * Handles one drawn pattern: the cells (0..8, row by row) in the order they were joined. The
	 * grid calls it when the finger is lifted.
	 */
	public void onPatternDetected(List<Integer> cells) {
		char[] pattern = new char[cells.size()];
		for (int i = 0; i < pattern.length; i++)
			pattern[i] = (char) ('1' + cells.get(i));

		if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
			if (mFirstPattern == null) {
				if (pattern.length < MIN_CELLS) {
					mTextInfo.setText("Connect at least " + MIN_CELLS + " dots. Try again");
				} else {
					mFirstPattern = pattern;
					mTextInfo.setText("Draw the pattern again to confirm");
				}
			} else if (Arrays.equals(mFirstPattern, pattern)) {
				Intent data = new Intent();
				data.putExtra(EXTRA_PATTERN, pattern);
				setResult(RESULT_OK, data);
				finish();
			} else {
				mFirstPattern = null;
				mTextInfo.setText("The patterns don't match. Draw a new pattern");
			}
		} else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
			if (Arrays.equals(getIntent().getCharArrayExtra(EXTRA_PATTERN), pattern)) {
				setResult(RESULT_OK);
				finish();
			} else {
				mTextInfo.setText("Wrong pattern. Try again");
			}
		}
	}

	/** The 3x3 grid. In stealth mode it draws the dots only, no trail. */
	public class LockPatternView extends View {
		private final ArrayList<Integer> mCells = new ArrayList<Integer>();
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean mInStealthMode = false;
		private float mX, mY;

		public LockPatternView(Context context) {
			super(context);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		public void setInStealthMode(boolean inStealthMode) {
			mInStealthMode = inStealthMode;
			invalidate();
		}

		private float cellSize() {
			return Math.min(getWidth(), getHeight()) / 3f;
		}

		private float centerX(int cell) {
			return (getWidth() - 3 * cellSize()) / 2 + (cell % 3 + 0.5f) * cellSize();
		}

		private float centerY(int cell) {
			return (getHeight() - 3 * cellSize()) / 2 + (cell / 3 + 0.5f) * cellSize();
		}

		// The cell whose dot area holds (x, y), or -1.
		private int cellAt(float x, float y) {
			for (int cell = 0; cell < 9; cell++) {
				if (Math.hypot(x - centerX(cell), y - centerY(cell)) < cellSize() / 3)
					return cell;
			}
			return -1;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float size = cellSize();
			boolean trail = !mInStealthMode && !mCells.isEmpty();
			if (trail) {
				mPaint.setColor(0xFF33B5E5);
				mPaint.setStrokeWidth(size / 12);
				for (int i = 1; i < mCells.size(); i++)
					canvas.drawLine(centerX(mCells.get(i - 1)), centerY(mCells.get(i - 1)),
							centerX(mCells.get(i)), centerY(mCells.get(i)), mPaint);
				int last = mCells.get(mCells.size() - 1);
				canvas.drawLine(centerX(last), centerY(last), mX, mY, mPaint);
			}
			for (int cell = 0; cell < 9; cell++) {
				boolean on = !mInStealthMode && mCells.contains(cell);
				mPaint.setColor(on ? 0xFF33B5E5 : Color.GRAY);
				canvas.drawCircle(centerX(cell), centerY(cell), on ? size / 8 : size / 12, mPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			mX = event.getX();
			mY = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mCells.clear();
				// fall through
			case MotionEvent.ACTION_MOVE:
				int cell = cellAt(mX, mY);
				if (cell != -1 && !mCells.contains(cell))
					mCells.add(cell);
				break;
			case MotionEvent.ACTION_UP:
				if (!mCells.isEmpty())
					onPatternDetected(new ArrayList<Integer>(mCells));
				mCells.clear();
				break;
			case MotionEvent.ACTION_CANCEL:
				mCells.clear();
				break;
			}
			invalidate();
			return true;
		}
	}
}
