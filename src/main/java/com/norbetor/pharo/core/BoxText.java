/*
 * Wraps text to a pixel width for a given font and returns the lines as a String array. Convert
 * builds one StringBuffer in which '|' marks each line break, counting lines as it goes. Split
 * then cuts that buffer at each '|' into an array sized by that count, trimming each piece. A '|'
 * already in the input forces a break, and a single word wider than the line is broken into
 * chunks.
 */
package com.norbetor.pharo.core;

import javax.microedition.lcdui.Font;

public final class BoxText
{
  public static final char LINE_BREAKER = '|';

  public static final String[] Convert(String sText, int nWidth, Font font)
  {
    StringBuffer sChoppedString = new StringBuffer("");

    int nLength = sText.length();
    int nTotalLines = 1;
    // When the whole text fits, nothing is wrapped; the line count is 1 plus the number of '|'
    // characters, e.g. "ab|c" gives 2.
    if (font.stringWidth(sText) <= nWidth) {
      for (int nIndex = 0; nIndex < sText.length(); nIndex++) {
        if (sText.charAt(nIndex) == '|')
          nTotalLines++;
      }
      sChoppedString.append(sText);
    } else {
      int nCurLineSize = 0;
      int nWordStart = 0;

      for (int nChar = 0; nChar < nLength; nChar++)
        if ((sText.charAt(nChar) == ' ') || (nChar == nLength - 1) || (sText.charAt(nChar) == '|')) {
          int nWordEnd = nChar;
          if (nChar == nLength - 1) {
            nWordEnd = nLength;
          }
          int nWordLength = font.substringWidth(sText, nWordStart, nWordEnd - nWordStart);

          // A width of 0 means an empty word, as between two spaces, and adds no text.
          if ((nWordLength != 0))
            if (nWordLength <= nWidth)
            {
              // Example with width 40, a space width of 5 and "aa" and "bb" each 20 wide: "aa"
              // fits and a space follows (line width 25). Then 25 + 20 > 40, so "bb" goes after a
              // '|', giving "aa |bb", which Split trims to {"aa", "bb"}.
              if (nCurLineSize + nWordLength <= nWidth) {
                sChoppedString.append(sText.substring(nWordStart, nWordEnd));
                nCurLineSize += nWordLength;
              }
              else {
                // No break goes before the first word, so the result never starts with an empty
                // line.
                if (nWordStart != 0) {
                  // 124 is the character code of '|', the line marker.
                  nCurLineSize = 124;
                  sChoppedString.append((char)nCurLineSize);
                }
                sChoppedString.append(sText.substring(nWordStart, nWordEnd));
                nCurLineSize = nWordLength;
                nTotalLines++;
              }
            }
            else
            {
              int nIndex = nWordStart;

              int nPartStart = nWordStart;
              int nPartEnd = nPartStart;
              int nPartEnd1;
              // If under half the line is used, the start of a long word first fills the rest of
              // that line. nPartEnd stops at the first length that no longer fits, so nPartEnd - 1
              // ends the longest prefix that does.
              if (nCurLineSize < nWidth / 2) {
                for (; font.substringWidth(sText, nPartStart, nPartEnd - nPartStart) + nCurLineSize <= nWidth; nPartEnd++);
                nPartEnd1 = nPartEnd - 1;
                sChoppedString.append(sText.substring(nPartStart, nPartEnd1));
                nIndex = nPartEnd1;
              }
              while (nIndex < nWordEnd) {
                nPartStart = nIndex;

                // Each chunk grows until it is wider than the line or reaches the end of the word.
                for (nPartEnd1 = nPartStart; (font.substringWidth(sText, nPartStart, nPartEnd1 - nPartStart) <= nWidth) && (nPartEnd1 < nWordEnd); nPartEnd1++);
                if (nIndex != 0) {
                  // An overflowing chunk is cut back one character and starts after a plain '|'. A
                  // chunk that reached the word end within the width starts after "-|" instead.
                  // Each chunk counts as one line.
                  if (font.substringWidth(sText, nPartStart, nPartEnd1 - nPartStart) > nWidth) {
                    nIndex = 124;
                    sChoppedString.append((char)nIndex);
                    nPartEnd1--;
                  } else {
                    sChoppedString.append("-|");
                  }
                }
                sChoppedString.append(sText.substring(nPartStart, nPartEnd1));
                nCurLineSize = font.substringWidth(sText, nPartStart, nPartEnd1 - nPartStart);
                nIndex = nPartEnd1;

                nTotalLines++;
              }
            }
          // A '|' from the input ends the line: it is copied and counted, and the line width is
          // reset to 0.
          if (sText.charAt(nChar) == '|') {
            nCurLineSize = 124;
            sChoppedString.append((char)nCurLineSize);
            nTotalLines++;
            nCurLineSize = 0;
          }
          else if ((nChar < nLength - 1) && (nCurLineSize != 0) && (nCurLineSize <= nWidth - font.stringWidth(" "))) {
            sChoppedString.append(" ");
            nCurLineSize += font.stringWidth(" ");
          }

          nWordStart = nChar + 1;
        }

    }

    return Split(sChoppedString, nTotalLines);
  }

  private static final String[] Split(StringBuffer sText, int nTotalLines) {
    int nCurrentLine = 0;
    int nSplitStart = 0;
    String[] sReturn = new String[nTotalLines];

    int nLength = sText.length();
    // Entries never reached stay null, e.g. buffer "a|" with a count of 2 yields {"a", null}; an
    // empty buffer yields an array of nulls.
    for (int nIndex = 0; nIndex < nLength; nIndex++) {
      if (sText.charAt(nIndex) == '|') {
        sReturn[nCurrentLine] = sText.toString().substring(nSplitStart, nIndex).trim();
        nCurrentLine++;
        nSplitStart = nIndex + 1;
      }
      else if (nIndex == nLength - 1) {
        sReturn[nCurrentLine] = sText.toString().substring(nSplitStart, nIndex + 1).trim();
      }
    }

    return sReturn;
  }
}
