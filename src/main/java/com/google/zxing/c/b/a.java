/*
 * Finds a code shaped like a rotated rectangle in a binary image and samples it into a grid of
 * modules. Tl takes four corners from WhiteRectangleDetector and counts black/white transitions
 * along four edges. The two edges with the fewest transitions vote for three corners, which
 * ResultPoint.orderBestPatterns then orders. Transition counts from the fourth corner give the
 * grid size, and correctTopRight or correctTopRightRectangular re-estimates that corner before
 * sampleGrid maps the quadrilateral. isValid and transitionsBetween both read the image field.
 */
package com.google.zxing.c.b;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 检测的目的是找到高精度的4个顶点和矩阵的维度
 */
public final class a {

  private final BitMatrix image;   //之前二值化的数据
  /**
   * Built once in the constructor; Tl reads the four starting corners from its detect method.
   */
  private final WhiteRectangleDetector rectangleDetector;   //查找四个顶点

  public a(BitMatrix bits) throws NotFoundException {
    this.image = bits;
    this.rectangleDetector = new WhiteRectangleDetector(bits);
  }

  //按四个顶点采样出指定宽高的位矩阵
  private static BitMatrix sampleGrid(BitMatrix image,
                                      ResultPoint topLeft,
                                      ResultPoint bottomLeft,
                                      ResultPoint bottomRight,
                                      ResultPoint topRight,
                                      int dimensionX,
                                      int dimensionY) throws NotFoundException {

    GridSampler gridSampler = GridSampler.getInstance();

    // Subtracting 0.5 puts each target corner on a module centre, so a dimensionX of 12 maps the
    // corners to 0.5 and 11.5.
    float dimMinusOne = dimensionX - 0.5f;
    float dimMinusOneY = dimensionY - 0.5f;

    // Target corners run top-left, top-right, bottom-right, bottom-left, and the source points are
    // given in that same order, so each source corner maps to the matching grid corner.
    return gridSampler.sampleGrid(image,             //采样前的图像
            dimensionX, dimensionY,             //采样后的宽与高
            0.5f, 0.5f,                         //左上角
            dimMinusOne, 0.5f,                  //右上角
            dimMinusOne, dimMinusOneY,          //右下角
            0.5f, dimMinusOneY,                 //左下角
            topLeft.getX(), topLeft.getY(),         //采样前左上角
            topRight.getX(), topRight.getY(),       //采样前右上角
            bottomRight.getX(), bottomRight.getY(), //采样前右下角
            bottomLeft.getX(), bottomLeft.getY());  //采样前左下角
  }

  /**
   * @param a  顶点1
   * @param b2 顶点2
   * @param c  顶点3
   * @param d  顶点4
   * @return 坐标点，如果有的话
   */
  private ResultPoint correctTopRight(ResultPoint a, ResultPoint b2, ResultPoint c, ResultPoint d, int size) {

    // Divides the a-b2 edge into size modules, so 100 pixels with a size of 20 gives a module
    // length of 5.
    float total = distance(a, b2); //a,b间距
    total = total / size;           //小格长

    //预判定顶点
    int lengthAB = distance(c, d); //c,d间距
    float differenceX = d.getX() - c.getX(); //c,d于X轴差
    float differenceY = d.getY() - c.getY(); //c,d与y轴差
    // Dividing by lengthAB turns c->d into a unit direction, so candidate1 lies one module past d.
    // If c and d round to the same point, the division yields NaN or Infinity and isValid rejects
    // the candidate.
    float x1 = d.getX() + (differenceX / lengthAB) * total;
    float y1 = d.getY() + (differenceY / lengthAB) * total;
    ResultPoint candidate1 = new ResultPoint(x1, y1);


    //预判定顶点2
    int lengthAC = distance(b2, d); //B,D间距
    float differenceX2 = d.getX() - b2.getX(); //B,D于X轴差
    float differenceY2 = d.getY() - b2.getY(); //B,D与y轴差
    // Candidate2 extends b2->d past d by one module, measured on the a-c edge.
    float x2 = d.getX() + (differenceX2 / lengthAC) * ((float) distance(a, c) / size);
    float y2 = d.getY() + (differenceY2 / lengthAC) * ((float) distance(a, c) / size);
    ResultPoint candidate2 = new ResultPoint(x2, y2);

    // Returns null only when both candidates fall outside the image; Tl then falls back to the
    // unvoted corner.
    if (!isValid(candidate1)) {
      if (isValid(candidate2)) {
        return candidate2;
      }
      return null;
    }
    if (!isValid(candidate2)) {
      return candidate1;
    }

    // The candidate whose transition counts from c and from b2 differ least wins, and a tie goes
    // to candidate1. Counts of 10 and 12 give 2, counts of 8 and 8 give 0, so the second candidate
    // wins.
    int length1 = transitionsBetween(c, candidate1).getTransitions() -
            transitionsBetween(b2, candidate1).getTransitions();
    int length2 = transitionsBetween(c, candidate2).getTransitions() -
            transitionsBetween(b2, candidate2).getTransitions();
    if (Math.abs(length1) <= Math.abs(length2)) {  //取到c与到b2跳变数之差更小的候选点
      return candidate1;
    }

    return candidate2;
  }

  //按宽、高两个维度分别推算第四个顶点
  private ResultPoint correctTopRightRectangular(ResultPoint a, ResultPoint b2, ResultPoint c, ResultPoint d, int sizeX, int sizeY) {


    //计算计位宽度
    float preABSizeX = (float) distance(a, b2) / sizeX;   //x轴上的模块长度

    //预判定顶点1
    int lengthAB = distance(c, d); //c,d间距

    float differenceX = d.getX() - c.getX(); //c,d于X轴差
    float differenceY = d.getY() - c.getY(); //c,d与y轴差
    // Steps one module width, the a-b2 length divided by sizeX, along the c->d direction.
    float x1 = d.getX() + (differenceX / lengthAB) * preABSizeX;
    float y1 = d.getY() + (differenceY / lengthAB) * preABSizeX;

    ResultPoint candidate1 = new ResultPoint(x1, y1);

    //计算计位高度
    float preABSizeY = (float) distance(a, c) / sizeY;

    //预判定顶点2
    int lengthAC = distance(b2, d); //b2,d间距

    float differenceX2 = d.getX() - b2.getX(); //B,D于X轴差
    float differenceY2 = d.getY() - b2.getY(); //b2,D与y轴差
    // Steps one module height, the a-c length divided by sizeY, along the b2->d direction.
    float x2 = d.getX() + (differenceX2 / lengthAC) * preABSizeY;
    float y2 = d.getY() + (differenceY2 / lengthAC) * preABSizeY;

    ResultPoint candidate2 = new ResultPoint(x2, y2);

    if (!isValid(candidate1)) {
      if (isValid(candidate2)) {
        return candidate2;
      }
      return null;
    }
    if (!isValid(candidate2)) {
      return candidate1;
    }

    // Scores each candidate by how far its transition counts miss sizeX and sizeY. The lower score
    // wins and a tie keeps candidate1, so with sizeX 16, sizeY 12 and counts of 15 and 12 the
    // score is 1.
    int length1 = Math.abs(sizeX - transitionsBetween(c, candidate1).getTransitions()) +
            Math.abs(sizeY - transitionsBetween(b2, candidate1).getTransitions());
    int length2 = Math.abs(sizeX - transitionsBetween(c, candidate2).getTransitions()) +
            Math.abs(sizeY - transitionsBetween(b2, candidate2).getTransitions());
    if (length1 <= length2) {
      return candidate1;
    }

    return candidate2;
  }

  //该点计数+1
  private static void increment(Map<ResultPoint, Integer> table, ResultPoint key) {
    // A missing key counts as zero, so the first vote stores 1.
    Integer value = table.get(key);
    table.put(key, value == null ? 1 : value + 1);
  }

  //点是否在图像内
  private boolean isValid(ResultPoint point) {
    // x may be 0, but y must be strictly positive, so a point on row 0 is rejected.
    return point.getX() >= 0 && point.getX() < image.getWidth() && point.getY() > 0 && point.getY() < image.getHeight();
  }

  //a,b顶点两点之间的长度
  private static int distance(ResultPoint a, ResultPoint b2) {
    // Rounds to the nearest integer, so two points under half a pixel apart give 0.
    return MathUtils.round(ResultPoint.distance(a, b2));
  }

  //沿两点连线统计黑白跳变的次数
  private ResultPointsAndTransitions transitionsBetween(ResultPoint from, ResultPoint to) {
    // Truncates the coordinates to pixels and then walks a Bresenham line between them.
    int fromX = (int) from.getX();
    int fromY = (int) from.getY();
    int toX = (int) to.getX();
    int toY = (int) to.getY();
    // Swapping the axes of a steep line makes the loop advance one pixel on the longer axis, so no
    // pixel along the line is skipped.
    boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
    if (steep) {
      int temp = fromX;
      fromX = fromY;
      fromY = temp;
      temp = toX;
      toX = toY;
      toY = temp;
    }

    int dX = Math.abs(toX - fromX);
    int dY = Math.abs(toY - fromY);
    // Starting the error at -dX/2 makes the minor axis step at the halfway point, which rounds the
    // line to the nearest pixel.
    int error = -dX / 2;
    int xStep = fromX < toX ? 1 : -1;
    int yStep = fromY < toY ? 1 : -1;

    // The start pixel sets the baseline colour; the loop stops once x reaches toX, so the end
    // pixel is never read.
    boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);

    int transitions = 0;
    for (int x = fromX, y = fromY; x != toX; x += xStep) {
      boolean isBlack = image.get(steep ? y : x, steep ? x : y);
      if (isBlack != inBlack) {
        transitions++;
        inBlack = isBlack;
      }
      error += dY;
      if (error > 0) {
        // Stops early if the minor axis has already reached its end.
        if (y == toY) {
          break;
        }
        y += yStep;
        error -= dX;
      }
    }
    // Keeps both endpoints so that Tl can count corner votes from them.
    return new ResultPointsAndTransitions(from, to, transitions);
  }

  /**
   * <p>Attempts to locate a code in the image, as a rotated rectangle of pixels.</p>
   *
   * @return {@link DetectorResult} encapsulating results of detecting a code
   * @throws NotFoundException if no code can be found
   */
  public DetectorResult Tl() throws NotFoundException {

    ResultPoint[] vertices = rectangleDetector.detect();

    ResultPoint pointA = vertices[0];  //定义角点
    ResultPoint pointB = vertices[1];
    ResultPoint pointC = vertices[2];
    ResultPoint pointD = vertices[3];

    // Measures only edges A-B, A-C, B-D and C-D; the diagonals A-D and B-C are never counted.
    List<ResultPointsAndTransitions> transitions = new ArrayList<>(4);  //记录四条边的跳变数list
    transitions.add(transitionsBetween(pointA, pointB));  //A到B的跳变

    transitions.add(transitionsBetween(pointA, pointC)); //A到C的跳变

    transitions.add(transitionsBetween(pointB, pointD)); //B到D的跳变

    transitions.add(transitionsBetween(pointC, pointD)); //C到D的跳变

    // Sorts by transition count in ascending order, and Collections.sort is stable, so equal
    // counts keep the order in which they were added.
    Collections.sort(transitions, new ResultPointsAndTransitionsComparator()); //按跳变数从小到大排序

    ResultPointsAndTransitions bottomLeftPair = transitions.get(0);
    ResultPointsAndTransitions bottomRightPair = transitions.get(1);

    Map<ResultPoint, Integer> cornerTable = new HashMap<>(); //各顶点出现的次数


    //投票顶点，获取得票数多的顶点
    increment(cornerTable, bottomLeftPair.getFrom());
    // Edges that share a corner give it two votes; A-B plus A-C gives A 2, B 1 and C 1.
    increment(cornerTable, bottomLeftPair.getTo());
    increment(cornerTable, bottomRightPair.getFrom());
    increment(cornerTable, bottomRightPair.getTo());

    ResultPoint bottomLeft = null;  //左下
    ResultPoint bottomRight = null;  //右下
    ResultPoint topLeft = null;      //左上
    // HashMap iteration order is arbitrary, so which single-vote corner becomes topLeft is
    // arbitrary; orderBestPatterns fixes the order below.
    for (Map.Entry<ResultPoint, Integer> entry : cornerTable.entrySet()) {
      ResultPoint corner = entry.getKey();
      if (entry.getValue() == 2) {   //出现两次
        bottomLeft = corner;
      } else if (topLeft == null) {  //出现一次，且左上点不存在
        topLeft = corner;  //选左上
      } else {              //出现一次，左上已存在
        bottomRight = corner;   //右下
      }
    }

    // Opposite edges such as A-B and C-D share no corner, so no corner reaches 2 votes, bottomLeft
    // stays null, and the method throws.
    if (topLeft == null || bottomLeft == null || bottomRight == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint[] corners = {topLeft, bottomLeft, bottomRight};

    // Reorders the array in place, so the indices below depend on geometry rather than on map
    // order.
    ResultPoint.orderBestPatterns(corners);

    ResultPoint bottomLeft5;
    ResultPoint topLeft5;
    ResultPoint topRight5;
    bottomLeft5 = corners[0];
    topLeft5 = corners[1];
    topRight5 = corners[2];

    //未被计数的顶点
    ResultPoint bottomRight5;
    // Three corners are keys, so exactly one of A to D is missing, and that one lies on neither
    // chosen edge.
    if (!cornerTable.containsKey(pointA)) {
      bottomRight5 = pointA;
    } else if (!cornerTable.containsKey(pointB)) {

      bottomRight5 = pointB; //未定义的点
    } else if (!cornerTable.containsKey(pointC)) {

      bottomRight5 = pointC;
    } else {
      bottomRight5 = pointD;
    }


    //得到扫描到的点数量，并得到需要的维度
    int bottomLeftTransitions = transitionsBetween(topRight5, bottomRight5).getTransitions();

    int bottomRightTransitions = transitionsBetween(bottomLeft5, bottomRight5).getTransitions();

    //奇数时加一取偶数，再加2
    if ((bottomLeftTransitions & 0x01) == 1) { // mod 2
      bottomLeftTransitions += 1; // +1
    }
    int dimensionTop = bottomLeftTransitions + 2;

    if ((bottomRightTransitions & 0x01) == 1) { // mod 2
      bottomRightTransitions += 1;
    }
    int dimensionRight = bottomRightTransitions + 2;

    BitMatrix bits;
    ResultPoint correctedTopRight;
    //两边维度相差不到7/4倍时按正方形处理
    if (dimensionTop * 4 < dimensionRight * 7
       && dimensionRight * 4 < dimensionTop * 7) {

      // Treats the grid as square, using the smaller dimension as the module count. For example,
      // 16 and 28 fail the 7/4 test, because 16*7 equals 28*4, so they take the rectangular
      // branch.
      correctedTopRight = correctTopRight(topLeft5, bottomLeft5, topRight5, bottomRight5,
              Math.min(dimensionRight, dimensionTop));
      if (correctedTopRight == null) {  //找不到时用未被计数的顶点
        correctedTopRight = bottomRight5;
      }

      int wTL = transitionsBetween(topRight5, correctedTopRight).getTransitions();
      int hTL = transitionsBetween(bottomLeft5, correctedTopRight).getTransitions();
      // Takes the larger count plus one, rounded up to even, so 13 and 14 give 15 and then 16.
      int wBLTR = 1 + Math.max(wTL, hTL);

      if ((wBLTR & 0x01) == 1) { // 取偶数
        wBLTR += 1;
      }

      // topRight5 fills the grid's top-left, topLeft5 the bottom-left, bottomLeft5 the
      // bottom-right, and the corrected point the top-right.
      bits = sampleGrid(image, topRight5, topLeft5, bottomLeft5, correctedTopRight, wBLTR, wBLTR);
    } else {

      correctedTopRight = correctTopRightRectangular(topLeft5, bottomLeft5, topRight5, bottomRight5, dimensionTop, dimensionRight);
      if (correctedTopRight == null) {
        correctedTopRight = bottomRight5;
      }

      int a = transitionsBetween(topRight5, correctedTopRight).getTransitions();

      int b = transitionsBetween(bottomLeft5, correctedTopRight).getTransitions();

      // Rounds each count up to even with no extra module, so 15 gives 16 and 16 stays 16.
      int wBLTR = (a & 0x01) == 1 ? a + 1 : a;

      int hBLTR = (b & 0x01) == 1 ? b + 1 : b;

      bits = sampleGrid(image, topRight5, topLeft5, bottomLeft5, correctedTopRight,
              wBLTR, hBLTR);

    }

    // Returns the points in the same order that was passed to sampleGrid.
    return new DetectorResult(bits, new ResultPoint[]{topRight5, topLeft5, bottomLeft5, correctedTopRight});
  }

  /**
   * 从顶点跳变的数值
   */
  private static final class ResultPointsAndTransitions {
    private final ResultPoint from;
    private final ResultPoint to;
    private final int transitions;

    private ResultPointsAndTransitions(ResultPoint from, ResultPoint to, int transitions) {
      this.from = from;
      this.to = to;
      this.transitions = transitions;
    }

    ResultPoint getFrom() {
      return from;
    }

    public int getTransitions() {
      return transitions;
    }

    ResultPoint getTo() {
      return to;
    }

    @Override
    public String toString() {
      return from + "/" + to + '/' + transitions;
    }

  }

  /**
   * Uses the raw Comparator type, so compare casts both arguments.
   */
  private static final class ResultPointsAndTransitionsComparator implements Serializable, Comparator {
    @Override
    public int compare(Object o1, Object o2) {
      return compareTransitions((ResultPointsAndTransitions) o1, (ResultPointsAndTransitions) o2);
    }

    public int compareTransitions(ResultPointsAndTransitions pattern1, ResultPointsAndTransitions pattern2) {
      // Both counts are non-negative pixel counts, so subtracting them cannot overflow, and the
      // sort comes out ascending.
      return pattern1.getTransitions() - pattern2.getTransitions();
    }
  }

}
