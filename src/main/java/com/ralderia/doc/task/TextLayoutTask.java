/*
 * Prepares a page for reflow. It asks the native core for page size, bounds and matrix, then for
 * the page text. It normalizes line endings and cuts the text into lines that fit maxWidth at the
 * same text size ReflowTextRenderer draws with. Where a break would split a run of letters or
 * digits, the line is cut back to before that run. The lines, sizes and matrix stay in fields for
 * the caller.
 */
package com.ralderia.doc.task;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;

class TextLayoutTask extends DocTask 
{
	protected String fileId;
	protected int pageIndex;	
	protected int maxWidth;
	protected float textScale;
	
	protected PointF pageSize;
	protected PointF pageBounds;
	protected Matrix matrix;
	protected ArrayList<String> lines;
	
	protected TextLayoutTask(DocumentManager2 owner, CachedDocument document,
			int pageIndex, int maxWidth, float scale, TaskListener listener)
	{
		super(owner, document, listener);
		
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.maxWidth = maxWidth;
		this.textScale = scale;
	}
	
	@Override
	public String toString()
	{
		return "DV_TextPageSizeTask";
	}
	
	@Override
	protected void execute() 
	{
		if (state != Task_Ready)
		{
			return;
		}
		
		state = Task_Running;
		
		pageSize = new PointF();
		pageBounds = new PointF();
		matrix = new Matrix();
		
		lines = new ArrayList<String>();
		
		//compute layout info
		resultCode = core.getPageSize(fileId, pageIndex, pageSize, pageBounds, matrix);
		
		//get text string
		StringBuffer buffer = new StringBuffer();
		// This overwrites the getPageSize code, so resultCode reports only the text fetch. The
		// task reaches Task_Finished whatever either call returns.
		resultCode = core.getContentText(fileId, pageIndex, buffer);
		String content = buffer.toString();
		
		//compute the text layout
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(ReflowTextRenderer.getDefaultTextSize() * textScale);
		
		// CRLF and lone CR become LF, then runs of three or more newlines shrink to two. replace
		// does not rescan its output, so four newlines take two passes: one gives three, the next
		// gives two.
		while (content.contains("\r\n"))
		{
			content = content.replace("\r\n", "\n");
		}
		while (content.contains("\r"))
		{
			content = content.replace("\r", "\n");
		}
		while (content.contains("\n\n\n"))
		{
			content = content.replace("\n\n\n", "\n\n");
		}
		int size = content.length();
		for (int from = 0; from < size;)
		{
			// breakText returns how many characters from `from` fit within maxWidth, measured
			// forward.
			int len = paint.breakText(content, from, size, true, maxWidth, null);
			
			int lf = (content.substring(from, from+len)).indexOf('\n');
			// A newline inside the fitted part ends the line there and is consumed. A newline at
			// the start yields a single space, so the renderer, which skips only null entries,
			// still draws a blank line.
			if(lf == 0)//new line in front
			{
				lines.add(" ");
				from = from  + lf + 1;
				continue;
			}
			else if (lf > 0)//new line
			{
				lines.add(content.substring(from, from+lf));
				from = from + lf + 1;
				continue;
			}
			
			// first is the last fitted character and second the next one, or a space at the end of
			// the text. A break between two word characters, or between two digit characters, is
			// moved back when the fitted part holds a space before its last position.
			int spaceIndex = content.substring(from, from+len).lastIndexOf(' ');
			int first = content.charAt(from + len - 1);
			int second;
			if (from + len - 1 < size - 1)
			{
				second = content.charAt(from + len);
			}
			else
			{
				second = ' ';
			}
			
			//need adjust
			boolean needAdjust = false;
			if (spaceIndex >0 && spaceIndex != len - 1)
			{
				if(from + len - 1 != size)
				{
					if((isWordChar((char)second)|| isWordPair((char)first,(char)second)) && (isWordChar((char)first) || isWordPair((char)first,(char)second)))
					{
						needAdjust = true;
						int index;
						// The scan moves back from the last fitted character until a character
						// ends the run. For "hello world" with "hello wo" fitting, it stops on the
						// space, giving "hello " and a next line starting at "world".
						if (isWordChar((char)first))//letters
						{
							for (index = from + len - 1; index >= spaceIndex; index--)
							{
								char cha = content.charAt(index);
								if (!isWordChar(cha))
								{
									break;
								}
							}
						}
						else//digits
						{
							// Digit runs are kept together by checking each adjacent pair, so
							// "3.14" is not split at the dot.
							for (index = from + len - 1; index >= spaceIndex; index--)
							{
								if (!isWordPair(content.charAt(index), content.charAt(index+1)))
								{
									break;
								}
							}
						}
						lines.add(content.substring(from, from+index - from + 1));
						from = index + 1;
						
					}
				}
			}
			
			if (!needAdjust)
			{
				lines.add(content.substring(from, from+len));
				from = from + len;
			}
		}
		
		//finished
		state = Task_Finished;
	}
	/**
	 * Only ASCII letters, hyphen and underscore count, so accented or CJK text is never pulled
	 * back to a word boundary.
	 */
	private boolean isWordChar(char ch)
	{
		if(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch == '-' || ch == '_')
			return true;
		return false;
	}
	/**
	 * The dot counts as a digit so decimal numbers stay on one line.
	 */
	private boolean isDigitChar(char ch)
	{
		if(ch >= '0' && ch <= '9' || ch == '.')
			return true;
		return false;
	}
	private boolean isWordPair(char ch1, char ch2)
	{
		if(isDigitChar(ch1) && isDigitChar(ch2))
			return true;
		return false;
	}
}
