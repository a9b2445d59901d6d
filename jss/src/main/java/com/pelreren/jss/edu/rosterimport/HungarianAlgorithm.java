package com.pelreren.jss.edu.rosterimport;

import java.util.Arrays;

/**
 * Solves the assignment problem for a cost matrix (the Hungarian method with row and column
 * potentials, O(n^3)): each row gets at most one column and each column at most one row, so that
 * the summed cost of the pairs is the least possible. The matrix may have more rows than columns
 * or the reverse; it is padded to a square with cells of cost 0, and a row left with a padding
 * column has no column.
 */
public class HungarianAlgorithm
{
    private final double[][] costs;
    private final int rows;
    private final int cols;
    private final int dim;

    /**
     * @param costMatrix one row per item to assign, one column per item to assign it to; all
     *                   rows of the same length
     */
    public HungarianAlgorithm(double[][] costMatrix)
    {
        rows = costMatrix.length;
        // An empty matrix gives dim 0, so execute skips its main loop and returns an empty array.
        cols = rows == 0 ? 0 : costMatrix[0].length;
        dim = Math.max(rows, cols);
        // Cells outside the input stay 0, which is the padding. For example, a 2x3 input becomes
        // 3x3 with an all-zero third row.
        costs = new double[dim][dim];
        for (int r = 0; r < rows; r++)
        {
            if (costMatrix[r].length != cols)
            {
                throw new IllegalArgumentException("Row " + r + " has " + costMatrix[r].length + " columns, not " + cols);
            }
            System.arraycopy(costMatrix[r], 0, costs[r], 0, cols);
        }
    }

    /**
     * @return for each row the column assigned to it, or -1 when it has none
     */
    public int[] execute()
    {
        // 1-based internally: index 0 stands for "no row" / the virtual start column
        double[] rowPotential = new double[dim + 1];
        double[] colPotential = new double[dim + 1];
        int[] rowOfCol = new int[dim + 1];
        int[] previousCol = new int[dim + 1];

        for (int row = 1; row <= dim; row++)
        {
            // Column 0 is the virtual root. It holds the row being inserted, so the tree search
            // starts from that row.
            rowOfCol[0] = row;
            int col = 0;
            double[] minSlack = new double[dim + 1];
            boolean[] visited = new boolean[dim + 1];
            Arrays.fill(minSlack, Double.POSITIVE_INFINITY);

            // grow an alternating tree from the new row until it reaches a free column
            do
            {
                visited[col] = true;
                int treeRow = rowOfCol[col];
                double delta = Double.POSITIVE_INFINITY;
                int nextCol = 0;
                for (int c = 1; c <= dim; c++)
                {
                    if (!visited[c])
                    {
                        // Reduced cost of the edge from treeRow to column c under the current
                        // potentials; indexes shift by one into the 0-based costs.
                        double slack = costs[treeRow - 1][c - 1] - rowPotential[treeRow] - colPotential[c];
                        if (slack < minSlack[c])
                        {
                            minSlack[c] = slack;
                            previousCol[c] = col;
                        }
                        if (minSlack[c] < delta)
                        {
                            delta = minSlack[c];
                            nextCol = c;
                        }
                    }
                }
                // Moving visited potentials by delta keeps the edges already in the tree tight and
                // lowers every unvisited slack by delta, so nextCol's slack drops to 0.
                for (int c = 0; c <= dim; c++)
                {
                    if (visited[c])
                    {
                        rowPotential[rowOfCol[c]] += delta;
                        colPotential[c] -= delta;
                    }
                    else
                    {
                        minSlack[c] -= delta;
                    }
                }
                // The loop stops when this column holds no row (rowOfCol 0), meaning a free column
                // was reached.
                col = nextCol;
            }
            while (rowOfCol[col] != 0);

            // flip the matching along the path back to the start
            do
            {
                // Each column on the path takes the row of the column before it, so the new row
                // gets matched and each displaced row shifts one step along the path.
                int prior = previousCol[col];
                rowOfCol[col] = rowOfCol[prior];
                col = prior;
            }
            while (col != 0);
        }

        int[] result = new int[rows];
        Arrays.fill(result, -1);
        for (int c = 1; c <= cols; c++)
        {
            int row = rowOfCol[c];
            // Row numbers above rows belong to padding rows. Columns above cols are never read, so
            // a real row paired with a padding column keeps -1.
            if (row >= 1 && row <= rows)
            {
                result[row - 1] = c - 1;
            }
        }
        return result;
    }
}
