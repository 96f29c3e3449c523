/*
 * Turns touches into variable-width ink on an offscreen bitmap and checks it against a target
 * kana. Each move feeds a short point window in addPoint. computeControlPoints shapes a cubic
 * segment from that window, and drawBezier stamps it with the pen bitmap at a width set by
 * smoothed speed. When recognition is on and the model is marked loaded, each stroke's integer
 * points are also kept in strokes and fed to the native character handle. When touch-ups reach
 * characterStrokes, the strokes are recognized and posted on EventBus, or sent to the keyboard
 * listener in keyboard mode. clear() resets the count so writing can resume.
 */
package com.bradedex.xz_cidao.module.handwriting;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.bradedex.voltmemomobile.PackCore.MethodCore;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.CharacterRecognizerHolder;
import com.bradedex.xz_cidao.module.hanzi.HandwritingRecognizer;
import com.bradedex.xz_cidao.module.hanzi.classifier.Classifier;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.StatTracker;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class HandWritingView extends View {
    /**
     * Created in the constructor and recreated in recognize if null; serves both the scored check
     * and the keyboard top-result lookup.
     */
    private HandwritingRecognizer recognizer;
    /**
     * After addPoint trims it, this holds at most three recent points; it is cleared at each touch
     * down and after each touch up.
     */
    private List<StrokePoint> strokePoints; /// 构建贝塞尔曲线的一笔点集
    private Paint paint = new Paint();
    /**
     * Holds every stroke drawn so far; ensureBitmap creates it lazily at the view's current size,
     * and onDraw paints it whole.
     */
    private Bitmap drawBitmap = null;
    private Canvas drawCanvas = null;

    /**
     * Area touched by the current gesture, widened by each stamped dot; onTouchEvent pads it by
     * maxStrokeWidth when invalidating.
     */
    private RectF dirtyBounds;
    /**
     * Reused for every dot so stamping allocates no Rect.
     */
    private Rect dirtyRect = new Rect();

    private boolean recognizeEnabled = true;
    /**
     * Only markModelLoaded sets it to 1, and every recording and recognition branch in
     * onTouchEvent requires 1.
     */
    private int modelState = 0; // 0-未载入, 1-已载入

    /**
     * Incremented on touch up only while recognition is on and the model is loaded; reaching
     * characterStrokes blocks further touches until clear().
     */
    private int handWriteCount = 0; /// 现在写的笔画个数
    /**
     * Passed to the classifier call in recognizeStrokes.
     */
    private int maxStrokeCount = 10;
    /**
     * Target stroke count set by loadKana or loadCharacter. It stays 0 until then, which with
     * recognition on makes onTouchEvent refuse every touch.
     */
    private int characterStrokes = 0;

    /**
     * One inner list per touch down holding deduplicated integer points, indexed by handWriteCount
     * when points are added.
     */
    private ArrayList<ArrayList<int[]>> strokes = new ArrayList<>(); /// 识别参数
    private long lastUpdateTime; /// 最后一笔时间，用于记录
    private float downX, downY; /// 本笔按下的位置

    private HandwritingKeyboardListener keyboardListener; /// keyboard view 识别结果
    private KanaRepository.KanaInfo currentKana; /// 当前识别的假名的 item
    private int kanaLottieViewId = 0; /// lottieView id
    private int kanaImageId; /// 假名圆圈内的图片id
    private boolean animationAnswerMode = false; /// 识别用：动画作答 还是 手写作答 ； true-动画作答 / false-手写作答
    private boolean keyBoardView = false; /// 识别状态： 朗读练习 或者 键盘输入 ； true-任务是键盘输入 / false-朗读练习
    private boolean writeAllKana = false;
    private boolean kanaMode = false;
    // drawView 笔画相关
    private int maxStrokeWidth; /// max stroke size
    private int minStrokeWidth; /// min stroke size
    private float strokeScale = 1f; /// stroke scale size for long kana
    private float strokeWidthTarget;  /// 上一段曲线结束时的笔宽
    private float prevStrokeWidth; /// 上一段平滑后的速度
    /**
     * Weight of the newest segment speed in addPoint's exponential smoothing; the default 0.9
     * keeps 10% of the previous smoothed value.
     */
    private float smoothing;
    private Resources resources;
    private Bitmap penBitmap; /// 笔头图案

    /**
     * Attribute reads must come before resetCanvas, which derives the starting width from
     * minStrokeWidth and maxStrokeWidth. The defaults are 3dp to 45dp, smoothing 0.9 and a black
     * pen.
     */
    public HandWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The finally block recycles the TypedArray even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HandWritingView, 0, 0);

        try {
            minStrokeWidth = a.getDimensionPixelSize(R.styleable.HandWritingView_hwMinStrokeWidth, dpToPx(3));
            maxStrokeWidth = a.getDimensionPixelSize(R.styleable.HandWritingView_hwMaxStrokeWidth, dpToPx(45));
            smoothing = a.getFloat(R.styleable.HandWritingView_hwSmoothing, 0.9f);
            paint.setColor(a.getColor(R.styleable.HandWritingView_hwPenColor, Color.BLACK));
        } finally {
            a.recycle();
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        dirtyBounds = new RectF();

        loadPenBitmap();
        resetCanvas();
        recognizer = new HandwritingRecognizer(getContext());

    }

    /**
     * Scales by the screen's physical horizontal dpi over 160 rather than by the density bucket;
     * e.g. xdpi 320 turns 3dp into 6px and 45dp into 90px.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Creates the bitmap and canvas only once, at the size the view has at that moment. A later
     * size change keeps the old bitmap until resetCanvas drops it.
     */
    private void ensureBitmap() {
        if (drawBitmap == null) {
            drawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            drawCanvas = null;
            drawCanvas = new Canvas(drawBitmap);
        }
    }

    /// 以按下点和当前点重设画域边界
    private void updateBounds(float eventX, float eventY) {
        dirtyBounds.left = Math.min(downX, eventX);
        dirtyBounds.right = Math.max(downX, eventX);
        dirtyBounds.top = Math.min(downY, eventY);
        dirtyBounds.bottom = Math.max(downY, eventY);
    }

    /**
     * Grows dirtyBounds to include one dot centre, testing a point only against the side it lies
     * beyond, so the box never shrinks.
     */
    private void expandBounds(float centerX, float centerY) {
        if (centerX < dirtyBounds.left) {
            dirtyBounds.left = centerX;
        } else if (centerX > dirtyBounds.right) {
            dirtyBounds.right = centerX;
        }

        if (centerY < dirtyBounds.top) {
            dirtyBounds.top = centerY;
        } else if (centerY > dirtyBounds.bottom) {
            dirtyBounds.bottom = centerY;
        }
    }

    /**
     * The stroke width acts as the dot's radius: the pen bitmap is scaled into a square twice the
     * width wide. For example, width 10 at (50,50) fills 40..60 on both axes.
     */
    private void drawStrokeDot(float centerX, float centerY) {

        dirtyRect.left = (int) (centerX - paint.getStrokeWidth());
        dirtyRect.top = (int) (centerY - paint.getStrokeWidth());
        dirtyRect.right = (int) (centerX + paint.getStrokeWidth());
        dirtyRect.bottom = (int) (centerY + paint.getStrokeWidth());

        // 用笔头图案绘制一个点
        drawCanvas.drawBitmap(penBitmap, null, dirtyRect, paint);
    }

    /**
     * Faster segments draw thinner: width is maxStrokeWidth/(speed+1), floored at minStrokeWidth.
     * With max 90 and min 6, speed 0 gives 90, speed 2 gives 30, and speed 20 gives about 4.3,
     * raised to 6.
     */
    private float computeStrokeWidth(float speed) {
        double newWidth = maxStrokeWidth / (speed + 1);
        newWidth = Math.max(newWidth, minStrokeWidth);
        return (float) newWidth;
    }

    /**
     * Stamps one dot per whole unit of estimated length, so a curve shorter than 1 draws nothing.
     * Width moves from startWidth to endWidth along t cubed, so most of the change lands near the
     * end; at t = 0.5 only one eighth of the difference applies. strokeScale shrinks every dot.
     */
    private void drawBezier(BezierCurve curve, float startWidth, float endWidth) {
        // 按曲线长度逐步取点，用三次贝塞尔公式计算坐标并绘制
        int width = (int) Math.floor(curve.length());
        ensureBitmap();
        float widthDelta = endWidth - startWidth;
        float drawSteps = width;

        for (float i = 0; i < drawSteps; i += 1) {
            float t = i / drawSteps;
            float tt = t * t;
            float ttt = tt * t;
            float u = 1.0f - t;
            float uu = u * u;
            float uuu = uu * u;

            float x = uuu * curve.startPoint.x;
            x += 3 * uu * t * curve.controlPoint1.x;
            x += 3 * u * tt * curve.controlPoint2.x;
            x += ttt * curve.endPoint.x;

            float y = uuu * curve.startPoint.y;
            y += 3 * uu * t * curve.controlPoint1.y;
            y += 3 * u * tt * curve.controlPoint2.y;
            y += ttt * curve.endPoint.y;

            // 重要：线段的宽度也适时更新
            paint.setStrokeWidth((startWidth + ttt * widthDelta) * strokeScale);
            drawStrokeDot(x, y);
            expandBounds(x, y);
        }
    }

    /**
     * Drawing lags one point behind: each segment ends at the second-newest point, because its end
     * control point needs the newest point as a neighbour. The end width becomes the next
     * segment's start width, keeping thickness continuous.
     */
    private void addPoint(StrokePoint newPoint) {
        this.lastUpdateTime = System.currentTimeMillis();
        // 最小长度是确定一条贝塞尔，控制点是计算出来的，因此至少四个端点，
        strokePoints.add(newPoint);
        if (strokePoints.size() > 2) {
            // 只有3个点时复制头端点，凑够4个点后绘制贝塞尔曲线
            if (strokePoints.size() == 3) {
                strokePoints.add(0, strokePoints.get(0));
            }

            ControlPointPair controlPointPair = computeControlPoints(strokePoints.get(0), strokePoints.get(1), strokePoints.get(2));
            StrokePoint c2 = controlPointPair.second;
            controlPointPair = computeControlPoints(strokePoints.get(1), strokePoints.get(2), strokePoints.get(3));
            StrokePoint c3 = controlPointPair.first;
            BezierCurve curve = new BezierCurve(strokePoints.get(1), c2, c3, strokePoints.get(2));

            float speed = curve.endPoint.speedTo(curve.startPoint);
            // A NaN speed becomes 0, so it cannot spread into the smoothed value carried to later
            // segments.
            speed = Float.isNaN(speed) ? 0f : speed;
            // Example with smoothing 0.9: speed 2 after a previous smoothed value of 0 gives 1.8;
            // a following speed of 1 gives 0.9 + 0.18 = 1.08.
            float smoothSpeed = smoothing * speed + (1 - smoothing) * prevStrokeWidth;
            float newStrokeWidth = computeStrokeWidth(smoothSpeed);
            drawBezier(curve, strokeWidthTarget, newStrokeWidth);

            prevStrokeWidth = smoothSpeed;
            strokeWidthTarget = newStrokeWidth;
            // Dropping the oldest keeps the window at three points, so the next call again has
            // four.
            strokePoints.remove(0);
        }
    }

    /**
     * Stamps one dot at the average of the min and max widths (integer division) and then restores
     * the previous paint width, so later segments are unaffected. strokeScale is not applied here.
     */
    private void addDot(StrokePoint newPoint) {
        /// 点笔画使用方形笔头绘制
        this.lastUpdateTime = System.currentTimeMillis();
        strokePoints.add(newPoint);
        ensureBitmap();
        float originalWidth = paint.getStrokeWidth();
        paint.setStrokeWidth((minStrokeWidth + maxStrokeWidth) / 2);
        drawStrokeDot(newPoint.x, newPoint.y);
        expandBounds(newPoint.x, newPoint.y);
        paint.setStrokeWidth(originalWidth);
    }

    /**
     * Places control points on both sides of p2 on one line through p2, so neighbouring segments
     * share a tangent there. Example: p1 (0,0), p2 (10,0), p3 (10,10) give m1 (5,0), m2 (10,5), k
     * 0.5, cm (7.5,2.5) and shift (2.5,-2.5), so the pair is (7.5,-2.5) and (12.5,2.5). If all
     * three points coincide, k is 0/0 and both points are NaN.
     */
    private ControlPointPair computeControlPoints(StrokePoint p1, StrokePoint p2, StrokePoint p3) {
        // 两边中点 m1, m2 的连线按边长比例取点 cm，再整体平移到 p2，得到 p2 两侧的控制点
        float dx1 = p1.x - p2.x;
        float dy1 = p1.y - p2.y;
        float dx2 = p2.x - p3.x;
        float dy2 = p2.y - p3.y;

        StrokePoint m1 = new StrokePoint((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f);
        StrokePoint m2 = new StrokePoint((p2.x + p3.x) / 2.0f, (p2.y + p3.y) / 2.0f);

        float l1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float l2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);

        float dxm = (m1.x - m2.x);
        float dym = (m1.y - m2.y);
        // cm slides toward m1 as the p2–p3 side grows longer relative to p1–p2.
        float k = l2 / (l1 + l2);
        StrokePoint cm = new StrokePoint(m2.x + dxm * k, m2.y + dym * k);

        float tx = p2.x - cm.x;
        float ty = p2.y - cm.y;

        return new ControlPointPair(new StrokePoint(m1.x + tx, m1.y + ty), new StrokePoint(m2.x + tx, m2.y + ty));
    }

    /**
     * True only when the point equals the last one already stored for that stroke, so consecutive
     * duplicates are skipped. A missing stroke, an empty stroke or a stored point not of length 2
     * counts as not recorded.
     */
    public boolean isStrokeRecorded(int strokeIndex, int x, int y) {
        if(strokeIndex >= strokes.size())
            return false;

        ArrayList pointList = strokes.get(strokeIndex);
        if(pointList.size() == 0)
            return false;

        int[] point = (int[]) pointList.get(pointList.size()-1);
        if(point.length != 2)
            return  false;

        if(point[0] != x || point[1] != y)
            return false;

        return true;
    }

    /**
     * Ignores an index with no stroke list yet, so the list must be added at touch down before
     * points for that stroke arrive.
     */
    public void addStrokePoint(int strokeIndex, int x, int y) {
        if(strokeIndex >= strokes.size())
            return;

        strokes.get(strokeIndex).add(new int[]{x,y});
    }

    /**
     * Keeps strokes and the native character handle in step: a point goes to both or to neither.
     * Returns whether the point was new.
     */
    private boolean tryAddCharacterPoint(int x, int y) {
        if (!isStrokeRecorded(handWriteCount, x, y)) {
            this.addStrokePoint(handWriteCount, x, y);
            MethodCore.characterAdd(CharacterRecognizerHolder.getCharacterHandle(), handWriteCount, x, y);
            return true;
        }

        return false;
    }

    /**
     * Expects exactly one ';' separating comma-separated candidate values from their scores, as
     * built by recognizeStrokes, and needs currentKana set.
     */
    private boolean matchesStrokeCode(String strokeCode) {
        if (TextUtils.isEmpty(strokeCode)) {
            return false;
        }
        String[] sep = strokeCode.split(";");
        if (sep.length != 2) {
            return false;
        }
        return HandwritingRecognizer.matchStrokes(sep[0].split(","), sep[1].split(","), currentKana.kana, 1);
    }

    /**
     * Runs before the touch-up point is added; addPoint trims strokePoints to at most three points
     * by then. The insertion below changes the caller's list. Coincident points make the control
     * points NaN, the length casts to 0, and the stroke counts as a dot.
     */
    private boolean isDotStroke(List<StrokePoint> points) {
        if (points.size() > 0) {
            // 数量为1时直接判定为点
            if (points.size() == 1) {
                return true;
            }
            // 数量为2时直接判断坐标是否重合
            if (points.size() == 2) {
                // Points within the same whole pixel count as a dot, e.g. (10.2,5.9) and
                // (10.8,5.1).
                return (int) points.get(0).x == (int) points.get(1).x && (int) points.get(0).y == (int) points.get(1).y;
            }
            // 数量为3时复制一个头端点
            if (points.size() == 3) {
                points.add(0, points.get(0));
            }
            ControlPointPair controlPointPair = computeControlPoints(points.get(0), points.get(1), points.get(2));
            StrokePoint c2 = controlPointPair.second;
            controlPointPair = computeControlPoints(points.get(1), points.get(2), points.get(3));
            StrokePoint c3 = controlPointPair.first;
            BezierCurve curve = new BezierCurve(points.get(1), c2, c3, points.get(2));
            int width = (int) Math.floor(curve.length());
            // 曲线长度为0时视作点
            return width == 0;
        }
        return false;
    }

    /**
     * Sets modelState to 1, which enables point recording and recognition in onTouchEvent.
     */
    private void markModelLoaded(String filePath) {
        modelState = 1;
    }

    ///////-------- recognize
    private HandwritingRecognizer.RecognizeResult recognize(String kanaChar, ArrayList<ArrayList<int[]>> strokes) {
        String fullStroke = StatTracker.buildStrokeXml(kanaChar, strokes);
        if (TextUtils.isEmpty(fullStroke)) {
            return new HandwritingRecognizer.RecognizeResult(7);
        }

        // 识别器为空时重新创建
        if (recognizer == null) {
            recognizer = new HandwritingRecognizer(getContext());
        }

        HandwritingRecognizer.RecognizeResult result;
        result = recognizer.evaluateKana(kanaChar, recognizer.recognize(fullStroke));
        // 针对行音假名的顺序检查 和 规范书写提示
        if (AppUtils.isFiftySoundBook() && AppUtils.isKanaChar(kanaChar)) {
            if (3 == result.code) {
                AppUtils.showCenteredShortToast("\u4e0d\u591f\u89c4\u8303");
                return new HandwritingRecognizer.RecognizeResult(3);
            }
            if (8 == result.code) {
                AppUtils.showCenteredShortToast("\u8fc7\u4e8e\u6f66\u8349");
                return new HandwritingRecognizer.RecognizeResult(8);
            }
            if (4 == result.code && "え".equals(kanaChar)) {
                if ("う".equals(result.detail) || "ラ".equals(result.detail)) {
                    AppUtils.showCenteredShortToast("\u201c\u3048\u201d\u5fc5\u987b\u3010\u4e24\u7b14\u3011\u5199\u5b8c");
                    return new HandwritingRecognizer.RecognizeResult(4);
                }
            }
            // A second pass with recognizeAlt can override the first: a result the main pass
            // accepts becomes code 5 when the alternative pass evaluates to 5.
            HandwritingRecognizer.RecognizeResult expected = recognizer.evaluateKana(kanaChar, recognizer.recognizeAlt(fullStroke));
            if (recognizer.isAccepted(result.code) && expected.code == 5) {
                AppUtils.showCenteredShortToast("\u8bf7\u6ce8\u610f\u4e0b\u7b14\u987a\u5e8f");
                return new HandwritingRecognizer.RecognizeResult(5);
            } else {
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * 用手写识别器对已记录的笔迹分类，并与当前假名比对
     */
    private Boolean recognizeStrokes(String kanaChar, ArrayList<ArrayList<int[]>> strokes) {
        int size = (int) MethodCore.characterStrokesSize(CharacterRecognizerHolder.getCharacterHandle());
        long retCandidates = 0;
        int correct = 0;

        if (size > 0) {
            retCandidates = MethodCore.recognizerClassify(CharacterRecognizerHolder.getRecognizerHandle(),
                    CharacterRecognizerHolder.getCharacterHandle(),
                    maxStrokeCount);
            MethodCore.characterClear(CharacterRecognizerHolder.getCharacterHandle());
        }

        StringBuilder value = new StringBuilder(), score = new StringBuilder();
        if (retCandidates != 0 && kanaChar != null) {
            for (int i = 0; i < MethodCore.resultSize(retCandidates); i++) {
                value.append(MethodCore.resultValue(retCandidates, i));
                value.append(",");
                score.append(MethodCore.resultScore(retCandidates, i));
                score.append(",");
            }

            // Removes the trailing comma left by the loop.
            value.deleteCharAt(value.length() - 1);
            score.deleteCharAt(score.length() - 1);

            String valueScore = value.toString() + ";" + score.toString();
            if(matchesStrokeCode(valueScore)) {
                correct = 1;
            }

            MethodCore.resultDestroy(retCandidates);
        }
        return (correct == 1);
    }

    ///////////---------------recognize End

    /**
     * 复制笔画信息
     */
    private ArrayList<ArrayList<int[]>> copyStrokes(ArrayList<ArrayList<int[]>> srcStrokes) {
        // Deep copy, so the posted HandwritingResultEvent keeps its points after strokes.clear(). Every point
        // becomes a fresh 2-element array: short arrays are padded with 0 and extra elements are
        // dropped. Null gives null.
        if (srcStrokes == null) {
            return null;
        }

        ArrayList<ArrayList<int[]>> copyStrokes = new ArrayList<>();
        for (ArrayList<int[]> srcStroke : srcStrokes) {
            ArrayList<int[]> copyStroke = new ArrayList<>();
            for (int[] srcPoint : srcStroke) {
                int[] copyPoint = new int[]{0, 0};
                for (int ii = 0; ii < 2 && ii < srcPoint.length; ii++) {
                    if (ii == 0) {
                        copyPoint[0] = srcPoint[0];
                    }
                    if (ii == 1) {
                        copyPoint[1] = srcPoint[1];
                    }
                }

                copyStroke.add(copyPoint);
            }
            copyStrokes.add(copyStroke);
        }
        return copyStrokes;
    }

    /**
     * 根据平假名或片假名和罗马音获取资源 id
     */
    private int getKanaResourceId(String kanaChar, String roma) {
        if(TextUtils.isEmpty(kanaChar)) {
            return 0;
        }

        char kana = kanaChar.charAt(0);
        boolean isHiragana = AppUtils.isHiragana(kana);
        String resName = "";
        if (isHiragana) {
            resName = "hiragana_" + roma;
        } else {
            resName = "katakana_" + roma;
        }

        return AppUtils.getRawResourceId(resName);
    }

    /**
     * Same naming rule as getKanaResourceId, but looked up as a drawable; loadKana treats 0 as
     * failure.
     */
    private int getKanaSoundId(String kanaChar, String roma) {
        if(TextUtils.isEmpty(kanaChar)) {
            return 0;
        }

        char kana = kanaChar.charAt(0);
        boolean isHiragana = AppUtils.isHiragana(kana);
        String resName = "";
        if (isHiragana) {
            resName = "hiragana_" + roma;
        } else {
            resName = "katakana_" + roma;
        }

        return AppUtils.getDrawableResId(resName);
    }

    /**
     * Keyboard mode reports only the top recognized title, or "-" when there are none, and leaves
     * strokes and handWriteCount as they are; a listener must be set.
     */
    public void getKeyBoardRecognizeResult() {
        String fullStroke = StatTracker.buildStrokeXml(currentKana.kana, strokes);
        if (TextUtils.isEmpty(fullStroke)) {
            return;
        }

        List<Classifier.Recognition> results = recognizer.recognize(fullStroke);
        String recognizedKana = (results != null && results.size() > 0) ? results.get(0).getTitle() : "-";
        keyboardListener.onResult(recognizedKana);
    }

    /**
     * strokes is copied into the event and then cleared, but handWriteCount stays at the target,
     * so touches stay refused until clear().
     */
    public void getRecognizeResult() {
        // 识别当前笔迹并发送结果
        HandwritingRecognizer.RecognizeResult result = recognize(currentKana.kana, strokes);
        boolean recognizeResult = recognizer.isAccepted(result.code);

        UiStateHolders.HandwritingResultEvent data = new UiStateHolders.HandwritingResultEvent(recognizeResult, "", currentKana.kana, copyStrokes(strokes));
        EventBus.getDefault().post(data);
        strokes.clear();
    }

    /**
     * Sends the fixed marker write_all_kana instead of a recognition result; needs a listener set.
     */
    public void markWriteAllKana() {
        keyboardListener.onResult("write_all_kana");
    }

    // ---------------- 初始化，参数更新 ----------------//
    public void loadPenBitmap() {
        resources = this.getContext().getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ALPHA_8 keeps only the pen shape's alpha, so drawing it with paint tints it in the pen
        // colour.
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        penBitmap = BitmapFactory.decodeResource(resources, R.drawable.pen_bg, options);
    }

    /**
     * 更新识别区域大小，模型未载入时将其标记为已载入
     */
    public void loadCharacterModel() {
        CharacterRecognizerHolder.setCharacterSize(getMeasuredWidth(), getMeasuredHeight());
        // 模型未载入时开始载入模型
        if (modelState == 0) {
            String brushPath = AppUtils.getCacheDir() + "zz_model_v7.dat";
            markModelLoaded(brushPath);
        }
    }

    /**
     * Builds a bare KanaInfo for any character and turns on kanaMode, which the animation-answer
     * events need. More than 10 strokes shrink the pen to 80%. Always returns true.
     */
    public boolean loadCharacter(String kanaChar, int strokes) {
        if (strokes > 10) {
            strokeScale = 0.8f;
        } else {
            strokeScale = 1f;
        }
        kanaMode = true;
        this.currentKana = KanaRepository.getInstance().create(kanaChar, "", "", strokes, "");
        this.setCharacterStrokes(strokes);
        return true;
    }

    /**
     * 加载五十音假名
     */
    public boolean loadKana(KanaRepository.KanaInfo kana) {
        // Multi-character kana shrink the pen to 80%. kanaLottieViewId is updated even when the
        // drawable lookup fails; in that case false is returned and currentKana and the stroke
        // target keep their old values.
        if (kana.kana.length() > 1) {
            strokeScale = 0.8f;
        } else {
            strokeScale = 1f;
        }
        kanaLottieViewId = getKanaResourceId(kana.kana, kana.romaji);
        int rc = getKanaSoundId(kana.kana, kana.romaji);
        if (rc == 0) {
            return false;
        }
        this.currentKana = kana;
        this.kanaImageId = rc;
        this.setCharacterStrokes(kana.strokeCount);
        return true;
    }

    // ---------------- 初始化，参数更新 End ----------------//
    // ---------------- 清除写字区域 ----------------//
    /**
     * 重置笔迹点和笔宽，已有画布时重新创建
     */
    public void resetCanvas() {
        strokePoints = new ArrayList<>();
        prevStrokeWidth = 0;
        // Each stroke starts at the midpoint width, e.g. (6 + 90) / 2 = 48 with integer division.
        strokeWidthTarget = (minStrokeWidth + maxStrokeWidth) / 2;
        if (drawBitmap != null) {
            drawBitmap = null;
            ensureBitmap();
        }
        invalidate();
    }
    /**
     * 清空画布，重点： 清空上一笔笔迹
     */
    public void clear() {
        handWriteCount = 0;
        strokes.clear();

        strokePoints.clear();
        strokePoints = null;
        strokePoints = new ArrayList<>();
        prevStrokeWidth = 0;
        strokeWidthTarget = (minStrokeWidth + maxStrokeWidth) / 2;

        if (drawCanvas != null) {
            // 清除画布上的笔迹
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        resources = null;
        System.gc();
        invalidate();
    }

    /**
     * After this, drawBitmap is null, so cropBitmap and cropWithShadow return null.
     */
    public void release() {
        clear();
        this.paint = null;
        this.drawCanvas = null;
        if (drawBitmap != null) {
            drawBitmap.recycle();
            drawBitmap = null;
        }
        if (penBitmap != null) {
            penBitmap.recycle();
            penBitmap = null;
        }
    }

    // ---------------- 清除写字区域 End ----------------//
    // ---------------- 绘制基本函数 ----------------//
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is shown before the first stroke creates the bitmap.
        if (drawBitmap != null) {
            canvas.drawBitmap(drawBitmap, 0, 0, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout triggers loadCharacterModel only while recognition is on.
        if (recognizeEnabled) {
            loadCharacterModel();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        StrokePoint newPoint = new StrokePoint(eventX, eventY);

        /// 不需要识别时不判断笔画个数限制
        if (recognizeEnabled && handWriteCount >= characterStrokes) {
            return false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    strokePoints.clear();
                    // Keeps a scrolling parent from taking the gesture mid-stroke.
                    getParent().requestDisallowInterceptTouchEvent(true);

                    prevStrokeWidth = 0;
                    strokeWidthTarget = (minStrokeWidth + maxStrokeWidth) / 2;

                    downX = eventX;
                    downY = eventY;

                    // The first point draws nothing; it only seeds the window.
                    addPoint(newPoint);
                    // Must precede tryAddCharacterPoint, which records into strokes by index and
                    // ignores a missing list.
                    this.strokes.add(new ArrayList<>());
                    if (recognizeEnabled && (modelState == 1)) {
                        tryAddCharacterPoint((int) eventX, (int) eventY);
                    }

                    /// 动画作答模式下通知开始书写
                    if (kanaMode && (animationAnswerMode)) {
                        if (handWriteCount <= characterStrokes) {
                            EventBus.getDefault().post(new UiStateHolders.StrokeStartEvent());
                        }
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Bounds span from the down point to the current one before stamped dots widen
                    // them.
                    updateBounds(eventX, eventY);
                    addPoint(newPoint);
                    if (recognizeEnabled && (modelState == 1)) {
                        tryAddCharacterPoint((int) eventX, (int) eventY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // 键盘模式下写完全部假名
                    if(keyBoardView && writeAllKana) {
                        markWriteAllKana();
                        // This branch skips counting and drawing the lift point.
                        break;
                    }

                    if(recognizeEnabled && (modelState == 1)) {
                        // Counted before drawing so the target check below sees this stroke.
                        handWriteCount++;
                        if (kanaMode && (animationAnswerMode)) {
                            if (handWriteCount < characterStrokes) {
                                // 动画作答模式下尚未写完时通知抬笔
                                EventBus.getDefault().post(new UiStateHolders.WriteAllKanaEvent());
                            }
                        }
                    }

                    /// 更新画域边界
                    updateBounds(eventX, eventY);
                    // 绘制点还是线
                    if (isDotStroke(strokePoints)) {
                        // A dot stroke is stamped once instead of drawing a curve segment.
                        addDot(newPoint);
                    } else {
                        addPoint(newPoint);
                    }

                    getParent().requestDisallowInterceptTouchEvent(true);

                    // 全部笔画完成后 识别字符
                    if(recognizeEnabled && modelState == 1) {
                        // Exact equality: once reached, the gate at the top refuses touches, so
                        // recognition runs once per character until clear().
                        if (handWriteCount == characterStrokes) {
                            if (!keyBoardView) {
                                getRecognizeResult();
                            } else {
                                getKeyBoardRecognizeResult();
                            }
                        }
                    }

                    // Empties the window so no point carries into the next stroke.
                    strokePoints.clear();
                    break;

                default:
                    // Other actions, such as cancel, are not consumed and trigger no redraw.
                    return false;
            }

            // 重绘
            invalidate((int) (dirtyBounds.left - maxStrokeWidth), (int) (dirtyBounds.top - maxStrokeWidth),
                (int) (dirtyBounds.right + maxStrokeWidth), (int) (dirtyBounds.bottom + maxStrokeWidth));
        }

        return true;
    }

    public int getHandWriteCount() {
        return handWriteCount;
    }

    // ---------------- 绘制基本函数 End ----------------//
    // ---------------- 参数设置 ----------------//
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Counts stroke lists, one per touch down; this can exceed handWriteCount when recognition is
     * off or the model is not loaded.
     */
    public int getStrokeCount() {
        return strokes != null ? strokes.size() : 0;
    }

    public void setCharacterStrokes(int characterStrokes) {
        this.characterStrokes = characterStrokes;
    }

    public boolean getAnimationAnswerMode() {
        return this.animationAnswerMode;
    }

    public void setAnimationAnswerMode(boolean animationAnswerMode) {
        this.animationAnswerMode = animationAnswerMode;
    }

    public int getKanaImageId() {
        return kanaImageId;
    }

    public boolean hasKana() {
        // True once loadKana has found a nonzero raw resource id.
        return kanaLottieViewId != 0;
    }

    public boolean hasBitmap() {
        return drawBitmap != null;
    }

    public void setKeyBoardView(boolean keyBoardView) {
        this.keyBoardView = keyBoardView;
    }

    public void setWriteAllKana(boolean writeAllKana) {
        this.writeAllKana = writeAllKana;
    }

    public void setHandwritingKeyboardListener(HandwritingKeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public int getKanaLottieViewIdId() {
        return kanaLottieViewId;
    }

    public void setRecognizeOpen(boolean recognizeOpen) {
        // Tests the old flag: whenever recognition is currently off, the model is loaded first,
        // even if this call keeps it off.
        if (!recognizeEnabled) {
            loadCharacterModel();
        }
        this.recognizeEnabled = recognizeOpen;
    }

    // ---------------- 参数设置 End ----------------//
    // ---------------- 对外接口 ----------------//
    /// 按指定大小获取笔迹图像的截图
    public Bitmap cropBitmap(int newWidth, int newHeight, int backColor) {
        // Scales the whole drawing into the requested size over backColor without keeping the
        // aspect ratio.
        if (drawBitmap == null || drawBitmap.isRecycled()) {
            return null;
        }
        Bitmap scaleBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaleBitmap);
        canvas.drawColor(backColor);

        Rect srcRect = new Rect(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight());
        Rect dstRect = new Rect(0, 0, newWidth, newHeight);
        canvas.drawBitmap(drawBitmap, srcRect, dstRect, null);
        return scaleBitmap;
    }

    /**
     * 加入阴影区域后获取笔迹图像的截图
     */
    public Bitmap cropWithShadow(int newWidth, int newHeight, int shadowColor, float shadowSize, float dx, float dy) {
        if (drawBitmap == null || drawBitmap.isRecycled()) {
            return null;
        }

        if (shadowSize > 0) {
            float shadowOffset = shadowSize * 2;
            int extraSize = (int) (2 * shadowOffset);
            int dstWidth = newWidth + extraSize;
            int dstHeight = extraSize + newHeight;
            Bitmap shadowBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Paint p = new Paint();
            p.setColor(shadowColor);
            p.setShadowLayer(shadowSize, dx, dy, Color.GRAY);
            Canvas canvas = new Canvas(shadowBitmap);
            canvas.drawColor(this.getResources().getColor(R.color.wechat_circle_bg_color));
            // The shadowed rectangle in shadowColor lies under the drawing, so its shadow shows
            // around the edges.
            canvas.drawRect(shadowOffset, shadowOffset, shadowOffset + newWidth, shadowOffset + newHeight, p);

            Rect srcRect = new Rect(); /// Bitmap size and position
            srcRect.left = 0;
            srcRect.top = 0;
            srcRect.right = drawBitmap.getWidth();
            srcRect.bottom = drawBitmap.getHeight();
            Rect dstRect = new Rect();
            dstRect.left = (int) shadowOffset;
            dstRect.top = (int) shadowOffset;
            dstRect.right = (int) (shadowOffset + newWidth);
            dstRect.bottom = (int) (shadowOffset + newHeight);
            canvas.drawBitmap(drawBitmap, srcRect, dstRect, null);
            return shadowBitmap;

        } else {
            return cropBitmap(newWidth, newHeight, shadowColor);
        }
    }

    /**
     * Receives the top recognized title, "-", or the write_all_kana marker.
     */
    public interface HandwritingKeyboardListener {
        void onResult(String result);
    }

}
