package com.google.zxing.c.b;

import com.google.zxing.b.b_2;
import com.google.zxing.b.g;
import com.google.zxing.i;
import com.google.zxing.o;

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

  private final b_2 cjN;   //之前二值化的数据
  private final com.google.zxing.b.a.b clJ;   //查找四个顶点

  public a(b_2 bits) throws i {
    this.cjN = bits;
    this.clJ = new com.google.zxing.b.a.b(bits);
  }

  //按四个顶点采样出指定宽高的位矩阵
  private static b_2 a(b_2 image,
                       o topLeft,
                       o bottomLeft,
                       o bottomRight,
                       o topRight,
                       int dimensionX,
                       int dimensionY) throws i {

    com.google.zxing.b.i gridSampler = com.google.zxing.b.i.Tc();

    // Grid cells are sampled at their centres, so the target corners sit at 0.5 and at dimension
    // minus 0.5. With dimensionX 10 the x targets run from 0.5 to 9.5.
    float dimMinusOne = (float) dimensionX - 0.5f;
    float dimMinusOneY = (float) dimensionY - 0.5f;

    return gridSampler.a(image,             //采样前的图像
            dimensionX, dimensionY,             //采样后的宽与高
            0.5f, 0.5f,                         //左上角
            dimMinusOne, 0.5f,                  //右上角
            dimMinusOne, dimMinusOneY,          //右下角
            0.5f, dimMinusOneY,                 //左下角
            topLeft.UH(), topLeft.UI(),         //采样前左上角
            topRight.UH(), topRight.UI(),       //采样前右上角
            bottomRight.UH(), bottomRight.UI(), //采样前右下角
            bottomLeft.UH(), bottomLeft.UI());  //采样前左下角
  }

  /**
   * @param a  顶点1
   * @param b2 顶点2
   * @param c  顶点3
   * @param d  顶点4
   * @return 坐标点，如果有的话
   */
  private o a(o a, o b2, o c, o d, int size) {

    float total = b(a, b2); //a,b间距
    total = total / size;           //小格长

    //预判定顶点
    int lengthAB = b(c, d); //c,d间距
    float differenceX = d.UH() - c.UH(); //c,d于X轴差
    float differenceY = d.UI() - c.UI(); //c,d与y轴差
    // Candidate 1 extends the line from c through d by one module, which is the a to b length
    // divided by size. With a to b at 100 and size 10 it lands 10 pixels past d.
    float x1 = (float) (d.UH() + (differenceX / lengthAB) * total);
    float y1 = (float) (d.UI() + (differenceY / lengthAB) * total);
    o candidate1 = new o(x1, y1);


    //预判定顶点2
    int lengthAC = b(b2, d); //B,D间距
    float differenceX2 = d.UH() - b2.UH(); //B,D于X轴差
    float differenceY2 = d.UI() - b2.UI(); //B,D与y轴差
    // Candidate 2 extends the line from b2 through d by one module, measured along a to c instead.
    float x2 = (float) (d.UH() + (differenceX2 / lengthAC) * ((float) b(a, c) / size));
    float y2 = (float) (d.UI() + (differenceY2 / lengthAC) * ((float) b(a, c) / size));
    o candidate2 = new o(x2, y2);

    if (!a(candidate1)) {
      if (a(candidate2)) {
        return candidate2;
      }
      return null;
    }
    if (!a(candidate2)) {
      return candidate1;
    }

    // When both candidates lie in the image, keep the one whose transition counts from c and from
    // b2 are closest to each other, since a square code shows the same count on both sides. Ties
    // go to candidate 1.
    int length1 = c(c, candidate1).SD() -
            c(b2, candidate1).SD();
    int length2 = c(c, candidate2).SD() -
            c(b2, candidate2).SD();
    if (Math.abs(length1) <= Math.abs(length2)) {  //取到c与到b2跳变数之差更小的候选点
      return candidate1;
    }

    return candidate2;
  }

  //按宽、高两个维度分别推算第四个顶点
  private o a(o a, o b2, o c, o d, int sizeX, int sizeY) {


    //计算计位宽度
    float preABSizeX = (float) b(a, b2) / (float) sizeX;   //x轴上的模块长度

    //预判定顶点1
    int lengthAB = b(c, d); //c,d间距

    float differenceX = d.UH() - c.UH(); //c,d于X轴差
    float differenceY = d.UI() - c.UI(); //c,d与y轴差
    float x1 = (float) (d.UH() + (differenceX / lengthAB) * preABSizeX);
    float y1 = (float) (d.UI() + (differenceY / lengthAB) * preABSizeX);

    o candidate1 = new o(x1, y1);

    //计算计位高度
    float preABSizeY = (float) b(a, c) / (float) sizeY;

    //预判定顶点2
    int lengthAC = b(b2, d); //b2,d间距

    float differenceX2 = d.UH() - b2.UH(); //B,D于X轴差
    float differenceY2 = d.UI() - b2.UI(); //b2,D与y轴差
    float x2 = (float) (d.UH() + (differenceX2 / lengthAC) * preABSizeY);
    float y2 = (float) (d.UI() + (differenceY2 / lengthAC) * preABSizeY);

    o candidate2 = new o(x2, y2);

    if (!a(candidate1)) {
      if (a(candidate2)) {
        return candidate2;
      }
      return null;
    }
    if (!a(candidate2)) {
      return candidate1;
    }

    // Each side has its own expected count here, so the score is how far the counts from c and
    // from b2 miss sizeX and sizeY. The lower total wins, and ties go to candidate 1.
    int length1 = Math.abs(sizeX - c(c, candidate1).SD()) +
            Math.abs(sizeY - c(b2, candidate1).SD());
    int length2 = Math.abs(sizeX - c(c, candidate2).SD()) +
            Math.abs(sizeY - c(b2, candidate2).SD());
    if (length1 <= length2) {
      return candidate1;
    }

    return candidate2;
  }

  //该点计数+1
  private static void a(Map<o, Integer> table, o key) {
    // A key seen for the first time starts at 1.
    Integer value = table.get(key);
    table.put(key, value == null ? 1 : value + 1);
  }

  //点是否在图像内
  private boolean a(o point) {
    return point.UH() >= 0 && point.UH() < cjN.SN() && point.UI() > 0 && point.UI() < cjN.SO();
  }

  //a,b顶点两点之间的长度
  private static int b(o a, o b2) {
    return com.google.zxing.b.a.a.r(o.a(a, b2));
  }

  //沿两点连线统计黑白跳变的次数
  private a_2 c(o from, o to) {
    int fromX = (int) from.UH();
    int fromY = (int) from.UI();
    int toX = (int) to.UH();
    int toY = (int) to.UI();
    // Swapping x and y for steep lines lets the loop step one pixel along the longer axis, so
    // lines closer to vertical leave no gaps.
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
    // Starting the error at minus half of dX rounds the minor coordinate to the nearest pixel.
    int error = -dX / 2;
    int xStep = fromX < toX ? 1 : -1;
    int yStep = fromY < toY ? 1 : -1;

    boolean inBlack = cjN.aG(steep ? fromY : fromX, steep ? fromX : fromY);

    int transitions = 0;
    // The end pixel itself is never read, because the loop stops when x reaches toX. The break
    // keeps y from stepping past toY.
    for (int x = fromX, y = fromY; x != toX; x += xStep) {
      boolean isBlack = cjN.aG(steep ? y : x, steep ? x : y);
      if (isBlack != inBlack) {
        transitions++;
        inBlack = isBlack;
      }
      error += dY;
      if (error > 0) {
        if (y == toY) {
          break;
        }
        y += yStep;
        error -= dX;
      }
    }
    return new a_2(from, to, transitions);
  }

  /**
   * <p>Attempts to locate a code in the image, as a rotated rectangle of pixels.</p>
   *
   * @return {@link g} encapsulating results of detecting a code
   * @throws i if no code can be found
   */
  public g Tl() throws i {

    // A to B, A to C, B to D and C to D are treated as the four sides, so A and D are taken as
    // opposite corners.
    o[] vertices = clJ.SK();

    o pointA = vertices[0];  //定义角点
    o pointB = vertices[1];
    o pointC = vertices[2];
    o pointD = vertices[3];

    List<a_2> transitions = new ArrayList<>(4);  //记录四条边的跳变数list
    transitions.add(c(pointA, pointB));  //A到B的跳变

    transitions.add(c(pointA, pointC)); //A到C的跳变

    transitions.add(c(pointB, pointD)); //B到D的跳变

    transitions.add(c(pointC, pointD)); //C到D的跳变

    // Sorted ascending by transition count, so the next two lines take the two sides with the
    // fewest transitions.
    Collections.sort(transitions, new b()); //按跳变数从小到大排序

    a_2 bottomLeftPair = transitions.get(0);
    a_2 bottomRightPair = transitions.get(1);

    Map<o, Integer> cornerTable = new HashMap<>(); //各顶点出现的次数


    //投票顶点，获取得票数多的顶点
    a(cornerTable, bottomLeftPair.SC());
    a(cornerTable, bottomLeftPair.Tm());
    a(cornerTable, bottomRightPair.SC());
    a(cornerTable, bottomRightPair.Tm());

    o bottomLeft = null;  //左下
    o bottomRight = null;  //右下
    o topLeft = null;      //左上
    for (Map.Entry<o, Integer> entry : cornerTable.entrySet()) {
      o corner = entry.getKey();
      // A corner counted twice is shared by both chosen sides. If those sides are opposite, no
      // corner reaches 2, bottomLeft stays null and the throw below fires.
      if (entry.getValue() == 2) {   //出现两次
        bottomLeft = corner;
      } else if (topLeft == null) {  //出现一次，且左上点不存在
        topLeft = corner;  //选左上
      } else {              //出现一次，左上已存在
        bottomRight = corner;   //右下
      }
    }

    if (topLeft == null || bottomLeft == null || bottomRight == null) {
      throw i.UE();
    }

    o[] corners = {topLeft, bottomLeft, bottomRight};

    // After this call the code reads the array as bottom-left, top-left, top-right.
    o.a(corners);

    o bottomLeft5;
    o topLeft5;
    o topRight5;
    bottomLeft5 = corners[0];
    topLeft5 = corners[1];
    topRight5 = corners[2];

    //未被计数的顶点
    o bottomRight5;
    // The vertex missing from the table touches neither chosen side and becomes the fourth corner.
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
    int bottomLeftTransitions = c(topRight5, bottomRight5).SD();

    int bottomRightTransitions = c(bottomLeft5, bottomRight5).SD();

    //奇数时加一取偶数，再加2
    if ((bottomLeftTransitions & 0x01) == 1) { // mod 2
      bottomLeftTransitions += 1; // +1
    }
    int dimensionTop = bottomLeftTransitions + 2;

    if ((bottomRightTransitions & 0x01) == 1) { // mod 2
      bottomRightTransitions += 1;
    }
    int dimensionRight = bottomRightTransitions + 2;

    b_2 bits;
    o correctedTopRight;
    //两边维度相差不到7/4倍时按正方形处理
    if (dimensionTop * 4 < dimensionRight * 7
       && dimensionRight * 4 < dimensionTop * 7) {

      correctedTopRight = a(topLeft5, bottomLeft5, topRight5, bottomRight5,
              Math.min(dimensionRight, dimensionTop));
      if (correctedTopRight == null) {  //找不到时用未被计数的顶点
        correctedTopRight = bottomRight5;
      }

      int wTL = c(topRight5, correctedTopRight).SD();
      int hTL = c(bottomLeft5, correctedTopRight).SD();
      // One more than the larger count, rounded up to even. Counts 13 and 12 give 14, while 14 and
      // 12 give 15 and then 16.
      int wBLTR = 1 + Math.max(wTL, hTL);

      if ((wBLTR & 0x01) == 1) { // 取偶数
        wBLTR += 1;
      }

      // topRight5 is passed first, so it is sampled to cell (0.5, 0.5), and the result array at
      // the end keeps the same order.
      bits = a(cjN, topRight5, topLeft5, bottomLeft5, correctedTopRight, wBLTR, wBLTR);
    } else {

      correctedTopRight = a(topLeft5, bottomLeft5, topRight5, bottomRight5, dimensionTop, dimensionRight);
      if (correctedTopRight == null) {
        correctedTopRight = bottomRight5;
      }

      int a = c(topRight5, correctedTopRight).SD();

      int b = c(bottomLeft5, correctedTopRight).SD();

      int wBLTR = (a & 0x01) == 1 ? a + 1 : a;

      int hBLTR = (b & 0x01) == 1 ? b + 1 : b;

      bits = a(cjN, topRight5, topLeft5, bottomLeft5, correctedTopRight,
              wBLTR, hBLTR);

    }

    return new g(bits, new o[]{topRight5, topLeft5, bottomLeft5, correctedTopRight});
  }

  /**
   * 从顶点跳变的数值
   */
  private static final class a_2 {
    private final o clK;
    private final o clL;
    private final int cjy;

    private a_2(o from, o to, int transitions) {
      this.clK = from;
      this.clL = to;
      this.cjy = transitions;
    }

    o SC() {
      return clK;
    }

    public int SD() {
      return cjy;
    }

    o Tm() {
      return clL;
    }

    @Override
    public String toString() {
      return clK + "/" + clL + '/' + cjy;
    }

  }

  private static final class b implements Serializable, Comparator {
    @Override
    public int compare(Object o1, Object o2) {
      return a((a_2) o1, (a_2) o2);
    }

    public int a(a_2 pattern1, a_2 pattern2) {
      // Subtraction cannot overflow here, because transition counts are never negative.
      return pattern1.SD() - pattern2.SD();
    }
  }

}
