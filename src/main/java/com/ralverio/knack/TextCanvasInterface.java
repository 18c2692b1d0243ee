/*
 * Declares handle-based text canvas operations in which every call names its canvas by the integer
 * id that NEW returns, following the instance methods of TextCanvas.
 */
package com.ralverio.knack;

interface TextCanvasInterface {

	//| ＮＥＷ
	public int NEW();

	//| ＤＥＬＥＴＥ
	public void DELETE(int in_id);

	//| getTextureData
	int[] getTextureData(int in_textId);

	//| createCanvas
	void createCanvas(int in_textId, int in_width, int in_height, boolean in_fullcolor);

	//| destroyCanvas
	void destroyCanvas(int in_textId);

	//| setFont
	void setFont(int in_textId, String in_fontType, int in_fontSize);

	//| getStringSize
	void getStringSize(int in_textId, String in_text);

	//| setFontColor
	void setFontColor(int in_textId, int in_color);

	//| setFontEdgeColor
	void setFontEdgeColor(int in_textId, int in_color);

	//| drawString
	void drawString(int in_textId, String in_text, int in_x, int in_y, int in_align);
	/**
	 * Multi-line drawing; lines split at '\n' and in_align picks left, centre or right.
	 */
	void drawText(int in_textId, String in_text, int in_x, int in_y, int in_align);
	/**
	 * Like drawText, with in_lineSpaceH extra pixels between lines.
	 */
	void drawTextEx(int in_textId, String in_text, int in_x, int in_y, int in_align, int in_lineSpaceH);

	//| setClearColor
	void setClearColor(int in_textId, int in_color);

	//| clear
	void clear(int in_textId);
	/**
	 * Clears only the given rectangle instead of the whole canvas.
	 */
	void clear(int in_textId, int in_x, int in_y, int in_width, int in_height);

}
