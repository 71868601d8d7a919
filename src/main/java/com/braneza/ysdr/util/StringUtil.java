/*
 * Maps an average speaking velocity to a fixed Chinese title string through a chain of ascending
 * ranges.
 */
package com.braneza.ysdr.util;

public class StringUtil
{
    public static String getObtainTitle(int averageVelocity)
    {
        String title = "";
        // Ranges are half-open [low, high), tested from the bottom up. For example, 340 fails the
        // checks below 100, 200 and 300, then matches 300 ≤ 340 < 350 and gets the fourth title.
        // Anything below 100, including negatives, gets the first title.
        if (averageVelocity < 100)
            title = "你有在说话吗";
        else if (100 <= averageVelocity && averageVelocity < 200)
            title = "速度是爬行的乌龟";
        else if (200 <= averageVelocity && averageVelocity < 300)
            title = "二八自行车的速度";
        else if (300 <= averageVelocity && averageVelocity < 350)
            title = "快的像奔跑的蹦蹦";
        else if (350 <= averageVelocity && averageVelocity < 400)
            title = "语速如风中凌乱的哈士奇";
        else if (400 <= averageVelocity && averageVelocity < 450)
            title = "语速是奔驰的猎豹";
        else if (450 <= averageVelocity && averageVelocity < 475)
            title = "疯狂飙车言值爆表";
        else if (475 <= averageVelocity && averageVelocity < 500)
            title = "语速堪比和谐号";
        else if (500 <= averageVelocity && averageVelocity < 525)
            title = "速度中的战斗机";
        else if (525 <= averageVelocity && averageVelocity < 550)
            title = "快成一道闪电";
        else if (550 <= averageVelocity)
            title = "超越光速";
        // Because the last branch covers every value from 550 up, every int matches some branch
        // and the initial "" is never returned.
        return title;
    }
}
