package com.pelreren.jss.edu.rosterimport;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The assignment that pairs roster users with server users by least total distance.
 */
public class HungarianAlgorithmTest
{
    @Test
    public void findsTheLeastTotalCostNotTheGreedyOne()
    {
        // greedy row by row would take 1 then 7 (total 8); the best is 2 + 3 = 5
        double[][] costs = {
                {1, 2},
                {3, 7}};
        assertArrayEquals(new int[] {1, 0}, new HungarianAlgorithm(costs).execute());

        // Least total here is 1 + 2 + 2 = 5, taking columns 1, 0, 2. Every other assignment costs
        // 6 or more, so the answer is unique.
        double[][] square = {
                {4, 1, 3},
                {2, 0, 5},
                {3, 2, 2}};
        assertArrayEquals(new int[] {1, 0, 2}, new HungarianAlgorithm(square).execute());
    }

    @Test
    public void rowsBeyondTheColumnsStayUnassigned()
    {
        // three roster users, two users: the row whose pairing costs most is left out (-1)
        double[][] costs = {
                {5, 9},
                {Integer.MAX_VALUE, Integer.MAX_VALUE},
                {9, 5}};
        // Rows 0 and 2 take their 5s for a total of 10. The middle row, whose costs are highest,
        // is the one left without a column.
        assertArrayEquals(new int[] {0, -1, 1}, new HungarianAlgorithm(costs).execute());

        // more columns than rows
        double[][] wide = {{7, 3, 9}};
        // A single row takes its cheapest column, 3 at index 1, and the other columns go unused.
        assertArrayEquals(new int[] {1}, new HungarianAlgorithm(wide).execute());
    }
}
