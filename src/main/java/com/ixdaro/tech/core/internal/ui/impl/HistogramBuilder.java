package com.ixdaro.tech.core.internal.ui.impl;

import com.ixdaro.tech.core.internal.util.ArrayUtil;

/**
 * Class used to represent a string histogram
 */
public class HistogramBuilder {

	private HistogramBuilder() {
		// not instantiable
	}

	public interface ILegendBuilder {
		String legendFor(int i);
	}

	/**
	 * Produces the string histogram
	 *
	 * @param hist int given as an array
	 * @param xaxis name for x axis
	 * @param yaxis name for y axis
	 * @param xlegend how to display each x label
	 * @return String histogram
	 */
	public static String getStringHistogram(
			final int[] hist,
			final String xaxis,
			final String yaxis,
			final ILegendBuilder xlegend) {
		// Basic info
		final int cnt = hist.length;
		final StringBuilder printedHist = new StringBuilder();

		// Max is used for scaling
		final int max = ArrayUtil.max(hist);

		// Hist size is always 40
		final int histSize = 40;
		// Both legend columns are at least 10 chars wide and grow to fit longer axis names.
		final int xLegendSize = Math.max(10, xaxis.length());
		final int yLegendSize = Math.max(10, yaxis.length());

		final String xLegendFormat = "%" + xLegendSize + "s";
		final String yLegendFormat = "%" + yLegendSize + "s";
		// The line width is the bar area plus the x legend column plus 12 extra chars, 4 for "| "
		// and " |" and 8 for the value suffix. With short axis names this gives 40 + 10 + 12 = 62.
		final int graphSize = histSize + xLegendSize + 4 + 8;
		appendHorizontalLine(printedHist, graphSize);
		printedHist.append(System.lineSeparator());
		printedHist.append(String.format("| " + xLegendFormat + " | " + yLegendFormat + " ", xaxis, yaxis));
		printedHist.append(System.lineSeparator());
		printedHist.append("-".repeat(Math.max(0, graphSize)));
		printedHist.append(System.lineSeparator());

		// Printing of the histogram bars
		for (int i = 0; i < cnt; ++i) {
			// The bars scale so that the maximum count fills all 40 chars. If max is 0, the
			// division gives NaN, which rounds to 0, so empty bars are drawn.
			final int nbrChars = (int) Math.round((double) histSize * hist[i] / max);
			// The legend builder is called once for each bucket index, from 0 up to cnt - 1.
			printedHist.append(String.format("| " + xLegendFormat + " |", xlegend.legendFor(i)));
			for (int c = 0; c < histSize; c++) {
				if (c < nbrChars) {
					printedHist.append('=');
				} else {
					printedHist.append(' ');
				}
			}
			// The raw count is printed after the bar, so the line length varies with the number of
			// digits.
			printedHist.append(' ').append(hist[i]).append(System.lineSeparator());
		}
		appendHorizontalLine(printedHist, graphSize);
		printedHist.append(System.lineSeparator());

		return printedHist.toString();
	}

	/**
	 * Appends horizontal line 
	 * @param printedHist {@link StringBuilder} to append to
	 * @param graphSize size of the line
	 */
	private static void appendHorizontalLine(final StringBuilder printedHist, final int graphSize) {
		for (int i = 0; i < graphSize; ++i) {
			printedHist.append('-');
		}
	}
}
