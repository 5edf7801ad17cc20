/*
 * Shows a list of recommended games loaded from /bin/gamelist.bin and lets the player open one
 * through the platform, or cancel. The constructor reads the raw strings, and parseEntries splits
 * them into a leading flag followed by title, description and link triples. refreshHints handles
 * input each tick and rewraps the selected description, and paint draws the list, the wrapped hint
 * and the soft keys. All state is static, so parseEntries must follow a constructor call and come
 * before paint or refreshHints. A small record store notes that a download was requested.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MoreGameScreen
{
    public static int itemCount, selectedIndex, idleTicks, screenWidth, screenHeight;
    
	public static String[] titles,descriptions,links,hintLines;
	public static int normalColor;
	public static final Font smallFont =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int fontHeight = smallFont.getHeight();
    /**
     * Set to 1 when a download is chosen; saveState(false) reads it back from the record store.
     */
    public static byte savedState = 0;
    /**取消时是否返回上一状态（否则退出游戏）*/
    public static boolean backOnCancel;
    public static String[] rawEntries;
    
	static
	{
        normalColor = 0xffcc77;//颜色
        screenWidth = 128;
        screenHeight = 128;
    }
	
    public MoreGameScreen() {
    	loadGameList();
    }
    
    /**
     * Lines are filled greedily while the measured width fits lineWidth, and '|' or '&' forces a
     * break and is dropped. For example, with 6-pixel characters and width 20, "abcd" gives "abc"
     * and "d". A forced break on an empty buffer adds an empty line, and no lines at all, such as
     * for empty text, returns null.
     */
    public static final String[] wrapText(String text, Font font, int lineWidth)
    {
        StringBuffer sbWord = new StringBuffer();
        int textLen = text.length();
        int lineCount;
        char ch;
        Vector vecLines = new Vector(10, 5);
        int nowWidth = 0;
        int j = 0;

        for (; j < textLen; ++j)
        {
            ch = text.charAt(j);
            //换行
            if (ch == '|' || ch == '&')
            {
                vecLines.addElement(sbWord.toString());
                sbWord.delete(0, sbWord.length());
                continue;
            }

            nowWidth = font.stringWidth(sbWord.toString());

            if (nowWidth + font.charWidth(ch) <= lineWidth)
            {
                sbWord.append(ch);
            }
            else
            {
                vecLines.addElement(sbWord.toString());
                sbWord.delete(0, sbWord.length());
                sbWord.append(ch);
            }
        }

        if (j == textLen)
        {
            if (sbWord.length() > 0)
            {
                vecLines.addElement(sbWord.toString());
            }
        }

        lineCount = vecLines.size();
        if (lineCount > 0)
        {
            String[] swapStr = new String[lineCount];

            for (int i = 0; i < lineCount; ++i)
            {
                swapStr[i] = (String) vecLines.elementAt(i);
            }

            return swapStr;
        }
        else
        {
            return null;
        }
    }	
    
	public static String flag;
	/**
	 * rawEntries[0] is the flag, and item k uses entries 3k+1, 3k+2 and 3k+3. itemCount is
	 * length/3 rounded down, so 7 entries give 2 items. hintLines is wrapped here only if it is
	 * still null.
	 */
	public static final void parseEntries(){
		int i = 0;
		int k;
		flag = rawEntries[i++];
		itemCount = rawEntries.length / 3;
		titles = new String[itemCount];
		descriptions = new String[itemCount];
		links = new String[itemCount];
		for(i=1,k=0;i<rawEntries.length;i+=3,k++){
			titles[k]= rawEntries[i];
		}
		for(i=2,k=0;i<rawEntries.length;i+=3,k++){
			descriptions[k]= rawEntries[i];
		}
		for(i=3,k=0;i<rawEntries.length;i+=3,k++){
			links[k]= rawEntries[i];
		}
		selectedIndex = 0;
		if (hintLines == null) {
    		hintLines = wrapText(descriptions[selectedIndex],boldFont,screenWidth - 10);
		}
	}
	
	public static final void paint(Graphics g){
		fillBackground(g,0,screenWidth,screenHeight);
		
		GameLogic.renderFrame(g,screenWidth,screenHeight);
		// The title list and hint are drawn only when the flag is not "true"; the soft keys are
		// always drawn.
		if(!flag.equals("true")){
			g.setClip(0, 0, screenWidth, screenHeight);
			int i;
			for (i=0;i<descriptions.length;i++) {
				g.setColor((i==selectedIndex)?65280:normalColor);
				g.drawString(titles[i], screenWidth / 2, 5 + g.getFont().getHeight() * i, Graphics.TOP|Graphics.HCENTER);
			}
			// The hint starts below the list, one font height per entry plus 5 pixels.
			drawLines(g,hintLines,12,g.getFont().getHeight() * descriptions.length + 5, 0xd7cfe5,0,Graphics.TOP|Graphics.LEFT);
		} 
		g.setClip(0, 0, screenWidth, screenHeight);
		MainCanvas.drawSoftKeys(g, "下载", "取消", normalColor, -1);
	}
	
	public final static void refreshHints(){
		idleTicks++;
		handleInput(itemCount);
		hintLines = wrapText(descriptions[selectedIndex],boldFont,screenWidth - 10);
	}
	
	/**
	 * Up and down wrap around: with 3 items, up from 0 goes to 2 and down from 2 goes to 0.
	 * Confirm is checked before cancel, so cancel is ignored in a tick where confirm is pressed.
	 */
	public final static void  handleInput(int itemCount){
		//方向键上
    	if(MainCanvas.isKeyPressed(5)){
	    	idleTicks = 0;
			selectedIndex = (selectedIndex==0)?itemCount-1:selectedIndex-1;
    	}else if(MainCanvas.isKeyPressed(10)){
	    	idleTicks = 0;
			selectedIndex = (selectedIndex==itemCount-1)?0:selectedIndex+1;
    	}
    	//确认键（下载）
    	if(MainCanvas.isKeyPressed(4096)){
    		// The download request is recorded before platformRequest runs. If it throws
    		// ConnectionNotFoundException, the error is ignored and the screen stays open.
    		saveStateOn();
    		try {
    			CMIDlet.instance.platformRequest(links[selectedIndex]);
    			return;
    		} catch (ConnectionNotFoundException e) {
    		}
    	}
    	//取消键
    	else if(MainCanvas.isKeyPressed(40960)){
			// backOnCancel chooses between going back to the previous state and exiting the game.
			if(backOnCancel){
				MainCanvas.setGameState(MainCanvas.previousState);
			}else{
				MainCanvas.exitGame();
			}
    		return;
    	}
	}
	public static final void fillBackground(Graphics g,int color,int w,int h){
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	public final static void drawLines(Graphics g,String[] lines,int x,int y,int color,int bColor,int anchor){
		for(int i=0;lines!=null&&i<lines.length;i++){
			drawText(g,lines[i],x,y+(fontHeight*i),color,bColor,anchor);
		}
	}
	
	/**
	 * An x of -1 centres the text using smallFont's width. A bColor of 0 or more first draws four
	 * copies shifted by one pixel as an outline; a negative bColor skips the outline.
	 */
	public final static void drawText(Graphics g,String text,int x,int y,int color,int bColor,int anchor){
	    if(x==-1){
	    	x = (screenWidth - smallFont.stringWidth(text)) / 2;
	    }
		//绘制边框
		g.setFont(smallFont);
		if(bColor>=0){
			g.setColor(bColor);
			g.drawString(text,x+1,y,anchor);
			g.drawString(text,x-1,y,anchor);
			g.drawString(text,x,y+1,anchor);
			g.drawString(text,x,y-1,anchor);
		}
		//绘制本体
		g.setColor(color);
		g.drawString(text,x,y,anchor);		
	}
	
	/**
	 * Only the first record of store klRMS-moregame is used. Saving writes a 2-byte record whose
	 * first byte is 1, replacing the first record if there is one. Loading copies byte 0 into
	 * savedState and leaves it unchanged when no record exists. All errors are ignored, and
	 * closing is in its own try.
	 */
	public static final void saveState(boolean save){
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("klRMS-moregame", true);
			byte[] saveData = null;	
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if(save){
				int i = 0;
				savedState = 1;
				saveData = new byte[2];
				saveData[i++] = savedState;
				if(re.hasNextElement()){
					rs.setRecord(re.nextRecordId(),saveData, 0, 2);
				}else{
					rs.addRecord(saveData, 0, 2);
				}
			}else{
				if(re.hasNextElement()){
					saveData = rs.getRecord(re.nextRecordId());
					int i = 0;
					savedState = saveData[i++];
				}
			}
			re.destroy();
		}catch(Exception e){
		}
		try{
			if(rs!=null)
				rs.closeRecordStore();
		}catch(Exception ee){

		}
	}
	
	public static final void saveStateOn() {
		saveState(true);
	}
	
	public static boolean sendTime,recommend;
	public static String resourcePath = "/bin/gamelist.bin";
	public static boolean debugLog = true;
    /**
     * Resource layout: an int count, that many UTF strings, then a boolean for sendTime. recommend
     * is true only when the count is above 0. A read error is printed and leaves whatever was read
     * before it.
     */
    private void loadGameList() {
    	DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
    	try {
			int length = dis.readInt();
			rawEntries = new String[length];
			if (debugLog) {
				System.out.println("strGamelist len ="+length);
			}
			for (int k = 0; k < length; k++) {
				rawEntries[k] = dis.readUTF();
				if (debugLog) {
					System.out.println("strGamelist["+k+"]="+rawEntries[k]);
				}
			}
			if (length > 0) {
				recommend = true;
			} else {
				recommend = false;
				if(debugLog) System.out.println("游戏中没有推荐链接");
			}
			sendTime = dis.readBoolean();
			if(debugLog) System.out.println("sendTime="+sendTime);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
