/*
 * Draws text into an Android bitmap through a Canvas and Paint and turns that bitmap into an
 * OpenGL ES texture. The static methods keep a map from integer handles to instances. Drawing
 * calls on an instance paint into the bitmap at once but only set request bits. onUpdateAll, run
 * with a current GL10, lets each instance's onUpdate act on those bits: create, then upload, then
 * delete. TextCanvasAgent owns the bitmap, the pixel buffer, the Paint and the texture id, and
 * MarqueeData keeps a quad and texture coordinates for each wrapped line. A drawing call works
 * only after onUpdate has handled the create request, because the agent's Canvas is null until
 * then.
 */
package com.ralverio.knack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

//0.Class definition start
class TextCanvas {

	// テクスチャ情報
	class TextureStruct
	{
		/**
		 * Square bitmap of texSize by texSize pixels; the requested canvas area is its top-left
		 * width by height corner.
		 */
		Bitmap image;// 拡大済みテクスチャ
		/**
		 * Requested width; setData divides by it (not by texSize) to build texture coordinates.
		 */
		int width; 	 // キャンバスの横幅
		int height;  // キャンバスの縦幅
		/**
		 * Smallest power of two that is at least the larger of width and height, capped at 2048.
		 */
		int texSize; // 拡大済テクスチャのサイズ
		/**
		 * Zero means no GL texture exists; allocTexture and releaseTexture both test for zero.
		 */
		int id;		 // ＯＧＬテクスチャＩＤ
	}

	//-3.Constants definition : final がつくものはすべて定数（１回のみ代入されて復帰できないもの）
	private final static int DEFAULT_FONT_SIZE = 30;	

	/**
	 * Single bits, so several requests can be pending together in m_request; onUpdate acts on
	 * CREATE, UPDATE and DESTROY.
	 */
	private final static int REQ_NONE    = 0;//!< リクエスト無し
	private final static int REQ_CREATE  = 1;//!< テクスチャ作成リクエスト	bit 1
	private final static int REQ_UPDATE  = 2;//!< テクスチャ更新リクエスト	bit 2
	private final static int REQ_DESTROY = 4;//!< テクスチャ破棄リクエスト	bit 3
	private final static int REQ_MARQUEE = 8;//!< マーキーデータ設定リクエスト(bit 4)

	//!getTextureData の戻り値配列の長さとインデックス
	private final static int D_TEX_INFO_LENGTH			= 4;
	/**
	 * These indexes match the element order of the array built in TextCanvasAgent.getTextureData.
	 */
	private final static int D_TEX_INFO_TEX_ID			= 0;
	private final static int D_TEX_INFO_TEX_W			= 1;
	private final static int D_TEX_INFO_TEX_H			= 2;
	private final static int D_TEX_INFO_TEX_SIZE 		= 3;

	//-4.Variable definition (global & member)
	private static SparseArray<TextCanvas> m_canvasMap = null; //!< TextCanvas保管Map
	/**
	 * Only ever incremented, so a handle freed by DELETE is not handed out again until staticInit
	 * resets the counter to 0.
	 */
	private static Integer m_canvasIdx = 0;							 //!< TextCanvasインデクス・カウンタ。
	private static Context m_context = null;						 //!< アプリケーションコンテキスト

	/**
	 * Passed to the agent at creation; it picks an ARGB_8888 or an ALPHA_8 bitmap and the matching
	 * GL upload format.
	 */
	private boolean m_fullcolor; //!< true:４チャネル false:１チャネル
	private int m_width;         //!< キャンバス幅
	private int m_height;        //!< キャンバス高さ
	private TextCanvasAgent m_agent;

	//-7.JNI Function
	public native void JniSetStringSize(float in_fTextW, float in_fTextH, int in_iLineNum);


	//| ＣＡＮＶＡＳ 静的部品																																						|
	//+----------------------------------------------------------------------------------------------------------------------------------------------------------
    //| 初期化処理
    public static void staticInit(Context in_context){
    	// staticInit must run before NEW. It replaces the whole map, so instances behind earlier
    	// handles are no longer reachable.
    	m_context = in_context;
        m_canvasMap =  new SparseArray<TextCanvas>(0);
    	m_canvasIdx = 0;
    }

    //| ＤＥＳＴＲＯＹ
    public static void staticDestroy() {
    	// Once the map is null, NEW returns -1 and getInstance returns null until staticInit runs
    	// again.
    	deleteAll();
    	m_context = null;
    }

    //| 全Canvas削除
    public static void deleteAll() {
    	if(m_canvasMap != null) {
    		// Only drops the map entries; no GL call is made here, so texture deletion is left to
    		// destroyCanvas being processed by onUpdate.
    		m_canvasMap.clear();
    		m_canvasMap = null;
    	}
    }

    //| ＮＥＷ
    public static int NEW() {
    	// -1 signals that there is no map (staticInit not called, or deleteAll has run).
    	int idx=-1;

    	if(m_canvasMap != null) {
    		// Post-increment: the first handle is 0, the next 1, and so on.
    		idx = m_canvasIdx++;
    		m_canvasMap.put(idx,new TextCanvas());
    	}
    	return idx;
    }

    //| ＤＥＬＥＴＥ
    public static void DELETE(int in_idx) {
    	if(m_canvasMap != null) {
	    	// An unknown handle is ignored.
	    	if (m_canvasMap.get(in_idx) != null) {
	    		m_canvasMap.remove(in_idx);
	    	}
    	}
    }

    //| 全Canvasアップデート
    public static  void onUpdateAll(GL10 gl)
    {
    	if(m_canvasMap != null) {
	    	// Iterates by position with valueAt; SparseArray keeps keys sorted, so canvases update
	    	// in ascending handle order.
	    	for(int i=0;i<m_canvasMap.size();i++) {
	    		TextCanvas tex = m_canvasMap.valueAt(i);
	    		if (tex!=null) {
	    			tex.onUpdate(gl);
	    		}
	    	}
    	}
    }

    //| インスタンス取得
    public static TextCanvas getInstance(int in_idx) {
    	// Returns null for an unknown handle or when the map is absent.
    	TextCanvas my = null;
    	if(m_canvasMap != null) {
    		my = m_canvasMap.get(in_idx);
    	}
    	return my;
    }

    //| 全Canvas復帰
    public static  void onResumeAll(GL10 gl)
    {
    	// After the GL context is recreated, re-uploads the bitmap of every canvas whose agent
    	// still counts as created.
    	if(m_canvasMap != null) {
	    	for(int i=0;i<m_canvasMap.size();i++) {
	    		TextCanvas tex = m_canvasMap.valueAt(i);
	    		if (tex!=null) {
	    			tex.onResume(gl);
	    		}
	    	}
    	}
    }

	//| Request set
    private int m_request; //!< 各種リクエスト bit
    private void request(int in_reg) {
    	// OR keeps bits already pending; for example m_request 1 (CREATE) becomes 3 after
    	// request(REQ_UPDATE).
    	m_request |= in_reg;
    }
    //| isRequest. m_requestの中のin_regが立っているか？
    private boolean isRequested(int in_reg) {
    	// True if any bit of in_reg is set.
    	return (m_request & in_reg) != 0;
    }
    //| Request reset
    private void clearRequest(int in_reg) {
    	// Clears only the given bits; for example 3 with REQ_CREATE cleared leaves 2.
    	m_request &= ~in_reg;
    }
    //| get Texture data
    public int[] getTextureData(){
    	// Returns {id, width, height, texSize}; the agent's texture must exist, which means a
    	// create request must already have been processed.
    	return m_agent.getTextureData();
    }

	//+------------------------------------------------------------------------+
	//| TextCanvas																	|
	//+------------------------------------------------------------------------+
	public TextCanvas() {
		// destroy resets the request bits and the size and nulls the agent, so a fresh agent is
		// created right after it.
		destroy();
		m_agent = new TextCanvasAgent();
	}

	//+-------------------------------------+
	//| 破壊																	|
	//+-------------------------------------+
	public void destroy(){
		m_agent = null;
		m_request = 0;
		m_width = 0;
		m_height = 0;
	}

	//+-------------------------------------+
	//| キャンバス作成															|
	//| in_width:幅 in_height:高さ in_fullcolor:true:４チャネル false:１チャネル |
	//+-------------------------------------+
	public void createCanvas(int in_width, int in_height, boolean in_fullcolor) {
		// Only records the size and format; the bitmap and the GL texture are built by the next
		// onUpdate.
		m_width  = in_width;
		m_height = in_height;
		m_fullcolor = in_fullcolor;
		request(REQ_CREATE);
	}

	//+-------------------------------------+
	//| キャンバス破壊															|
	//+-------------------------------------+
	public void destroyCanvas() {
		// Zeroing the size makes a later clear() cover no area; the GL texture is deleted on the
		// next onUpdate.
		m_width=0;
		m_height=0;
		request(REQ_DESTROY);
	}

	//+-------------------------------------+
	//| テクスチャＩＤ取得														|
	//| 戻り値 : テクスチャＩＤ												|
	//+-------------------------------------+
	public int getTextureID() {
		int ret=0;

		// Returns 0 when there is no agent or no texture yet.
		if (m_agent!=null) {
			ret = m_agent.getTextureID();
		}
		return ret;
	}

	//+-------------------------------------+
	//| 区画セット																|
	//| in_x:X座標 in_y:Y座標 in_w:幅 in_h:高さ 							|
	//+-------------------------------------+
	public void setClipRect(int in_x, int in_y, int in_w, int in_h) {
		// Forwards the clip rectangle to the agent, which stores it.
		m_agent.setClipRect( in_x,  in_y,  in_w,  in_h);
	}

	//+-------------------------------------+
	//| マーキー文字列セット													|
	//|流れる文字列をクリアしたキャンバスに描き込む。					|
	//|																		|
	//| 文字列 in_str :
	//| x	   in_x :文字列基準位置        X座標									|
	//| y	   in_y :文字列基準位置        Y座標									|
	//+-------------------------------------+
	public void setMarqueeString(String in_str, int in_x, int in_y) {
		// Wipes the whole canvas first and then lays out the wrapped lines; the update bit makes
		// the next onUpdate upload the result.
		m_agent.clear(0, 0, m_width, m_height);
		m_agent.setMarqueeString(in_str, in_x, in_y);
		request(REQ_UPDATE);
	}

	//+-------------------------------------+
	//| マーキー描画													|
	//+-------------------------------------+
	public void onDrawMarquee(){
	}

	//+-------------------------------------+
	//| マーキー文字列数取得													|
	//| 戻り値 => 文字列の数													|
	//+-------------------------------------+
	public int getSpritedStringNum() {
		// Number of wrapped lines from the last setMarqueeString; it needs marquee data to exist.
		return m_agent.getSpritedStringNum();
	}

	//+-------------------------------------+
	//| 総文字列長取得															|
	//| 戻り値 => 総文字列長													|
	//+-------------------------------------+
	public float getTotalLength() {
		// Sum of the widths of all wrapped lines.
		return m_agent.getTotalLength();
	}

	//+-------------------------------------+
	//| 頂点座標取得															|
	//| in_substrIdx => 文字列のインデックス											|
	//| 戻り値 => 頂点座標データ
	//+-------------------------------------+
	public float[] getVertices(int in_substrIdx) {
		// Valid indexes run from 0 to getSpritedStringNum() - 1. The result is four x,y pairs of a
		// quad anchored at the origin.
		return m_agent.getVertices(in_substrIdx);
	}

	//+-------------------------------------+
	//| テクスチャ座標取得														|
	//| in_substrIdx => 文字列のインデックス											|
	//| 戻り値 => テクスチャ座標データ									|
	//+-------------------------------------+
	public float[] getTexCoords(int in_substrIdx) {
		// Four u,v pairs in the same vertex order as getVertices, normalised by the canvas width
		// and height.
		return m_agent.getTexCoords(in_substrIdx);
	}

	//+-------------------------------------+
	//| フォントセット
	//|																		|
	//|フォント種類 in_name : "normal" 以外は太字								|
	//|サイズ in_size									|
	//+-------------------------------------+
	public void setFont(String in_name, int in_size) {
		 // Also caches the font metrics that measuring and drawing read, so this call must come
		 // before getStringSize or any draw.
		 m_agent.setFont( in_name,  in_size);
	}

	//+-------------------------------------+
	//| フォントカラーセット													|
	//| in_color :rgba												|
	//+-------------------------------------+
	public void setFontColor(int in_color) {
		// Input is RGBA; it is stored as ARGB for Paint, for example 0xFF000080 becomes
		// 0x80FF0000.
		m_agent.setFontColor(in_color);
	}

	//+-------------------------------------+
	//| フォントエッジカラーセット												|
	//| in_color :rgba												|
	//| 現状このバージョンではサポートせず										|
	//+-------------------------------------+
	public void setFontEdgeColor(int in_color) {
		// Converted from RGBA to ARGB the same way and stored in the agent.
		m_agent.setFontEdgeColor(in_color);
	}

	//+-------------------------------------+
	//| 文字列サイズ取得														|
	//|文字列 in_str 								|
	//+-------------------------------------+
	public void getStringSize(String in_str) {
		// Measures first so that the agent's width, height and line count are current when they
		// are passed to native code.
		m_agent.getStringSize(in_str );
		JniSetStringSize(m_agent.m_textW , m_agent.m_textH , m_agent.m_lineNum );
	}

	//+-------------------------------------+
	//| 文字列描画																|
	//|文字列 in_str 							|
	//| x	   in_x :文字列基準位置        X座標									|
	//| y	   in_y :文字列基準位置        Y座標									|
	//| 基準  in_align : 0:Left, 1:Cent, 2:Right,x,yは基準座標であることを示す  |
	//+-------------------------------------+
	public void drawString(String in_str, int in_x, int in_y, int in_align) {
		// Paints into the bitmap now; the texture only changes on the next onUpdate.
		m_agent.drawString(in_str, in_x, in_y, in_align);
		request(REQ_UPDATE);
	}

	//+-------------------------------------+
	//| マルチライン対応文字列描画												|
	//|文字列 in_str 							|
	//| x	   in_x :文字列基準位置        X座標									|
	//| y	   in_y :文字列基準位置        Y座標									|
	//| 基準  in_align : 0:Left, 1:Cent, 2:Right,x,yは基準座標であることを示す  |
	//+-------------------------------------+
	public void drawText(String in_str, int in_x, int in_y, int in_align) {
		// Multi-line variant that splits at '\n' and aligns each line against the texture width.
		m_agent.drawText(in_str, in_x, in_y, in_align);
		request(REQ_UPDATE);
	}

	//+-------------------------------------+
	//| マルチライン対応文字列描画（改パターン）									|
	//|文字列 in_text 							|
	//| x	   in_x :文字列基準位置        X座標									|
	//| y	   in_y :文字列基準位置        Y座標									|
	//| 基準  in_align : 0:Left, 1:Cent, 2:Right,x,yは基準座標であることを示す  |
	//| 行間   in_spaceH: 改行した時の隙間  例:0=横隙間はなし。1以上で行間アリ   |
	//+-------------------------------------+
	public void drawTextEx(String in_text, int in_x, int in_y, int in_align, int in_spaceH) {
		// Multi-line variant that aligns against the cached measured width, with in_spaceH extra
		// pixels between lines.
		m_agent.drawTextEx(in_text, in_x, in_y, in_align, in_spaceH);
		request(REQ_UPDATE);
	}

	//+-------------------------------------+
	//| クリアの色セット														|
	//|
	//|カラー rgba in_color						|
	//+-------------------------------------+
	public void setClearColor(int in_color) {
		// Converted to ARGB and stored for clear.
		m_agent.setClearColor(in_color);
	}

	//+-------------------------------------+
	//| クリア																	|
	//|																		|
	//|
	//+-------------------------------------+
	public void clear() {
		// Clears the full recorded canvas size; after destroyCanvas that size is 0 by 0.
		clear(0,0,m_width,m_height);
	}

	//+-------------------------------------+
	//| クリア																	|
	//|																		|
	//|左上 x in_x   													|
	//|左上 y in_y																	|
	//|幅 in_w																	|
	//|高 in_h																	|
	//+-------------------------------------+
	public void clear(int in_x, int in_y, int in_w, int in_h) {
		// Clears in the bitmap now and marks it for upload.
		m_agent.clear( in_x,  in_y,  in_w,  in_h);
		request(REQ_UPDATE);
	}

	//+-------------------------------------+
	//| アップデート															|
	//|																		|
	//|in_gl GL																	|
	//+-------------------------------------+
	public void onUpdate(GL10 in_gl){

		// The order matters. Create must come before update so the upload has a texture. Destroy
		// comes last, so if all three are pending in one frame the canvas ends up deleted.
		if ( isRequested(REQ_CREATE) ) {
			m_agent.createCanvas(in_gl, m_width, m_height, m_fullcolor);
			clearRequest(REQ_CREATE);
		}
		if ( isRequested(REQ_UPDATE) ) {
			m_agent.updateTexture(in_gl);
			clearRequest(REQ_UPDATE);
		}
		if ( isRequested(REQ_DESTROY)) {
			m_agent.destroyCanvas(in_gl);
			clearRequest(REQ_DESTROY);
		}

	}

	//+-------------------------------------+
	//| onResume																|
	//|																		|
	//|in_gl GL																	|
	//+-------------------------------------+
	public void onResume(GL10 in_gl){
		// Uploads again only if the agent's canvas was created.
		m_agent.onResume(in_gl);
	}



	//+------------------------------------------+
	//| Canvasエージェント									|
	//| テクスチャーを保持する。						|
	//+------------------------------------------+
	class TextCanvasAgent{

		/**
		 * Null until createCanvas and again after destroyCanvas.
		 */
		private TextureStruct m_texture  = null;
		private Canvas m_canvas 		 = null; // canvas to create bitmap
		private Paint m_paint  		 	 = null; // Paint to draw bitmap

		/**
		 * Set by setFont; the metrics below come from the same Paint.
		 */
		private Typeface m_typeface      = null; //!< font type face
		private Paint.FontMetrics m_fontMetrics  = null; //!< font metrics

		/**
		 * Staging buffer that holds the bitmap's pixels for glTexSubImage2D; its size is texSize
		 * squared times the bytes per pixel.
		 */
		private ByteBuffer m_byteBuffer  	 = null;
		/**
		 * Wrapped-line layout from the last successful setMarqueeString; non-null data also limits
		 * how many rows updateTexture uploads.
		 */
		private MarqueeData m_marqueeData 	 = null;

		private boolean m_fullcolor;
		/**
		 * True between a processed create and a processed destroy; it gates onResume,
		 * updateTexture and addMarqueeData.
		 */
		private boolean m_created 			 = false;
		private int m_fontColor		 		 = Color.WHITE; //!< ＯＰＥＮＧＬのデフォルトの色
		private int 	   m_fontColorEdge		= Color.WHITE; //!< Paintが使う色
		private int    m_clearColor 		 = Color.TRANSPARENT; //!< クリアカラー

		/**
		 * These hold the last measured string's size; drawText and drawTextEx measure only while
		 * m_textH is still negative, and after that they reuse whatever was measured last.
		 */
		private float m_textW =-100; //!< 文字列 幅
		private float m_textH =-100; //!< 文字列 高。-100のときは、まだ取得するメソットが呼び出されてないから
		/**
		 * Counts '\n'-separated lines, so a trailing '\n' adds an empty counted line.
		 */
		private int m_lineNum = 1;   //!< 文字列行数。 \nで完了。

		//
		// Clip rect
		//
		private int m_clipX = 0;
		/**
		 * Stored by setClipRect; createCanvas resets the width and height to the canvas size.
		 */
		private int m_clipY = 0;
		private int m_clipW = 0;
		private int m_clipH = 0;

		public TextCanvasAgent() {
    		m_paint = new Paint();//
    		// Anti-aliasing smooths glyph edges, which matters for ALPHA_8 canvases where coverage
    		// becomes alpha.
    		m_paint.setAntiAlias(true); //アンチエイリアスを有効にする。
		}

		//---------------------------------------
		// 区画セット
		//---------------------------------------
		public synchronized void setClipRect(int in_x, int in_y, int in_w, int in_h) {
			m_clipX = in_x;
			m_clipY = in_y;
			m_clipW = in_w;
			m_clipH = in_h;
		}

		//---------------------------------------
		// フォント指定
		//---------------------------------------
		void setFont( String in_family, int in_size) {
			// Any name other than exactly "normal" selects bold sans serif.
			if ( in_family.equals( "normal")) {
				m_typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			}else{
				m_typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
			}
			m_paint.setTypeface(m_typeface);
			m_paint.setTextSize( in_size );
			// The metrics depend on the size and typeface set just above, so they are fetched
			// after both.
			m_fontMetrics = m_paint.getFontMetrics();
   		}


    	// RGBAをARGBに変換
    	private int rgba2argb(int in_rgba) {
    		int a,r,g,b;
    		// Splits the RGBA bytes: 0x11223344 gives r=0x11, g=0x22, b=0x33, a=0x44.
    		r = ( in_rgba>>24 ) & 0xFF;
    		g = ( in_rgba>>16 ) & 0xFF;
    		b = ( in_rgba>>8 ) & 0xFF;
    		a = ( in_rgba ) & 0xFF;

    		int ret=0;
    		// Repacks as ARGB, so 0x11223344 becomes 0x44112233.
    		ret |= ( a & 0xFF) <<24;
    		ret |= ( r & 0xFF) <<16;
    		ret |= ( g & 0xFF) <<8;
    		ret |= ( b & 0xFF) ;
    		return ret;
    	}

		//---------------------------------------
		// フォントカラー指定
		//---------------------------------------
    	void setFontColor(int in_color) {
    		// 入力はRGBA、PaintはARGBで指定する
			m_fontColor = rgba2argb(in_color);//
   		}
    	/**
    	 * Same RGBA to ARGB conversion as the font colour.
    	 */
    	void setFontEdgeColor(int in_color) {
			m_fontColorEdge = rgba2argb(in_color);
   		}


		//---------------------------------------
		//  文字列幅の取得
		//---------------------------------------
		void getStringSize( String in_sourceString){
			String str,subStr;

			// top is negative above the baseline, so with top -28 and bottom 7 the line height is
			// 35.
			float fontHeight = -m_fontMetrics.top + m_fontMetrics.bottom;
			float textWidth = 0;

			// The width is the maximum over all lines and the height is one line height per line.
			m_textW = 0;

			m_textH = fontHeight;

			str = in_sourceString;
			m_lineNum = 1;

			for (;;) {
				// Each pass takes the text before the next '\n' and continues with the rest;
				// "ab\ncd" yields two lines, height 2 × 35 = 70 for the metrics above, and lineNum
				// 2.
				int posn = str.indexOf('\n');//改行が無ければ-1が返ってくる

				if (posn == -1) {
					// 'n'が無いときは終了
					textWidth = m_paint.measureText(str );
					if (m_textW < textWidth ) {
						m_textW = textWidth;
					}
					break;	//終了
				}else{
					subStr = str.substring(0,posn);
					textWidth = m_paint.measureText(subStr );
					if (m_textW < textWidth ) {
						m_textW = textWidth;//幅は行の中でmax
					}
					m_textH += fontHeight;
					str = str.substring(posn+1);
					m_lineNum++;
				}
			}
		}

		//-------------------------------------------------------------
		// 文字列の描画
		//-------------------------------------------------------------
		void drawString( String in_str, int in_x, int in_y, int in_align)
		{
			//センタリング
			if(in_align==1) {
				// Moves x left by half the measured width; the float result is truncated back into
				// the int parameter.
				float stringWidth = m_paint.measureText(in_str);
				in_x -= (stringWidth/2 ) ; //x を中央に。
			}
			//右詰め
			else if(in_align==2) {
				// Moves x left by the full width so that in_x becomes the right edge.
				float stringWidth = m_paint.measureText(in_str);
				in_x -= (stringWidth);
			}

			// 文字列の描画
			m_paint.setColor(m_fontColor);

    		// Subtracting the negative top turns in_y into the top of the text box; with in_y 10
    		// and top -28 the baseline is at 38.
    		m_canvas.drawText(in_str, in_x, in_y - m_fontMetrics.top , m_paint);

		}

		//-------------------------------------------------------------
		// マルチライン対応版文字列の描画
		//-------------------------------------------------------------
		void drawText(String in_text, int in_px , int in_py , int in_align){
			String str, subStr;
			int drawX, drawY;
			float stringWidth;
			int fontHeight;
			int fontLineHeight;
			int cursor;

			// Measures only when nothing has been measured yet; m_textH is not read further in
			// this method.
			if (m_textH < 0) {
				//未計算時
				getStringSize( in_text);
			}

			// Each line takes the font height plus 2 pixels, and the first line starts (2)/2 = 1
			// pixel below in_py.
			fontHeight = (int) (-m_fontMetrics.top + m_fontMetrics.bottom);
			fontLineHeight = fontHeight + 2;//行間
			drawY = (fontLineHeight-fontHeight)/2+ in_py;

			drawX = in_px;
			str = in_text;// 最初の書き込み位置をセット
			cursor=0;
			
			for (;;) {
				// 文字インデックスを'\n'を基準に取得
				cursor = str.indexOf('\n');
				// drawX is rebuilt for each line from the alignment and then offset by in_px.
				drawX = 0;

				// 改行が無かった場合は残りの文字全部を描画
				if (cursor == -1) {
					stringWidth = m_paint.measureText(str);
					//中央揃え
					if (in_align==1) {
						// Centring uses the canvas width in the texture; in_px is then added as an
						// extra offset.
						drawX = (int) ( (m_texture.width-stringWidth)/2 );
					}
					// 右揃え
					else if (in_align==2) {
						// Together with the += in_px below, this puts the right edge at the canvas
						// width: width 256, text 100, px 10 gives 146 + 10 = 156, and 156 + 100 =
						// 256.
						drawX = (int) ( m_texture.width - in_px - stringWidth );
					}
					drawX += in_px;
					// 文字列の描画
					drawString( str , drawX , drawY , 0);
					break;
				}
				else{
					// 前の行を描画し、描画したぶんの文字列を抽出
					subStr = str.substring(0,cursor);
					stringWidth = m_paint.measureText(subStr);
					//	中央揃え
					if (in_align==1) {
						drawX = (int) ( (m_texture.width-stringWidth)/2 );
					}
					//	右揃え
					else if (in_align==2) {
						drawX = (int) ( m_texture.width - in_px - stringWidth );

					}
					drawX += in_px;
					drawString( subStr , drawX , drawY , 0);
					// Steps down one line height and drops the drawn line and its '\n' from the
					// remaining text.
					drawY += fontLineHeight;
					str = str.substring(cursor+1);
				}
			}
		}

		//-------------------------------------------------------------
		// マルチライン対応版文字列の描画 （改バージョン）
		//-------------------------------------------------------------
		void drawTextEx(String in_text, int in_px , int in_py , int in_align, int in_spaceH){
			String str, subStr;
			int drawX, drawY;
			float stringWidth;
			int fontHeight;
			int fontLineHeight;
			int cursor;
			int startX, startY;

			startX = in_px;
			startY = in_py;

			if (m_textH < 0) {
				//未計算時
				getStringSize( in_text);
			}
			// 0 stacks lines with no gap, and larger values add that many pixels between them.
			int iLineSpaceH = in_spaceH;

			fontHeight = (int) (-m_fontMetrics.top + m_fontMetrics.bottom);
			// Alignment below uses m_textW, the width of the last measured string, not the width
			// of in_text unless that was measured last.
			fontLineHeight = fontHeight + iLineSpaceH;//行間

			drawY = startY;
			drawX = startX;
			str = in_text;
			cursor=0;

			for (;;) {

				cursor = str.indexOf('\n');
				// 改行を検知したらそこまでの行、ないなら最後まで
				if (cursor == -1) {
					// The final line starts from in_px; for align 0 earlier lines also stay at
					// in_px, because drawX only changes in the alignment branches.
					drawX = in_px;

					subStr = str;

					stringWidth = m_paint.measureText(subStr);
					//	中央揃え
					if (in_align==1) {
						// Compound assignment truncates the float sum to int; with m_textW 200 and
						// a line of 120, x = in_px + 40.
						drawX += ( (m_textW-stringWidth)/2 );
					}
					//	右揃え
					else if (in_align==2) {
						// in_px + m_textW - in_px - stringWidth = m_textW - stringWidth, so in_px
						// cancels out and the right edge lines up at m_textW.
						drawX +=  m_textW -in_px - stringWidth  ;
					}

					// 文字列の描画
					drawString( subStr , drawX , drawY , 0);
					break;
				}else{
					// 前の行を描画し、描画したぶんの文字列を抽出
					subStr = str.substring(0,cursor);
					stringWidth = m_paint.measureText(subStr);

					//	中央揃え
					if (in_align==1) {
						// Same centring as the final line but written with an explicit cast.
						drawX = (int) ( in_px + ( (m_textW-stringWidth)/2 ) );
					}
					//	右揃え
					else if (in_align==2) {
						drawX = (int) ( in_px + ( m_textW -in_px - stringWidth ) );
					}

					drawString( subStr , drawX , drawY , 0);
					// Advances by the font height plus the requested spacing.
					drawY += fontLineHeight;
					str = str.substring(cursor+1);
				}
			}

		}


		//-------------------------------------------------------------
        // クリアカラーセット
		//-------------------------------------------------------------
		void setClearColor(int in_color) {
			// Converted to ARGB and stored for clear.
			m_clearColor = rgba2argb(in_color);//
		}

		//-------------------------------------------------------------
		// Canvasクリア 指定範囲を透過にする
		//-------------------------------------------------------------
	    void clear(int in_px , int in_py , int in_width , int in_height) {
			// Creates a new Paint on each call so that the CLEAR mode never reaches the shared
			// text paint.
			Paint paint = new Paint();

		    paint.setColor(m_clearColor);

		    PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		    //これをPaintにセットすることで、塗りつぶし時に色ではなく透過が行わる。
		    paint.setXfermode(mode);

    		// CLEAR mode sets every pixel in the rectangle to transparent zero; the right and
    		// bottom edges are in_px + in_width and in_py + in_height.
    		m_canvas.drawRect( in_px , in_py , in_px + in_width , in_py + in_height , paint);

	    }

    	//-------------------------------------------------------------
    	// Canvas作成
    	//-------------------------------------------------------------
	    void createCanvas(GL10 in_gl,  int in_width, int in_height, boolean in_fullcolor)
	    {
		    // A fresh TextureStruct with id 0 means allocTexture below generates a new GL name.
		    m_texture = new TextureStruct();
		    int iLarge;
		    //幅広辺
		    if ( in_width > in_height ) iLarge = in_width;
		    else iLarge = in_height;

		    //2の累乗に、最大2048まで
			m_texture.texSize = 1;
			// Doubling from 1: a 300×100 canvas takes 512, and 3000 stops at 2048, which is
			// smaller than the canvas.
			while (m_texture.texSize < iLarge && m_texture.texSize < 2048) {
				m_texture.texSize <<= 1;
			}
			m_texture.width = in_width;
			m_texture.height= in_height;

			m_fullcolor = in_fullcolor;
			if ( in_fullcolor ) {
				// A full-colour canvas is stored as 4 bytes per pixel.
				m_texture.image = Bitmap.createBitmap(
					m_texture.texSize,
					m_texture.texSize,
					Bitmap.Config.ARGB_8888 );
			}else {
				// Otherwise the canvas is stored as 1 alpha byte per pixel, which is uploaded as
				// GL_ALPHA.
				m_texture.image = Bitmap.createBitmap(
						m_texture.texSize,
						m_texture.texSize,
						Bitmap.Config.ALPHA_8 );
			}

			m_texture.id = 0;

			// The clip width and height are reset to the new canvas size.
			m_clipW = in_width;
			m_clipH = in_height;
			if (in_fullcolor) {
				// For a 512 square this is 512 × 512 × 4 = 1,048,576 bytes; the alpha case below
				// is a quarter of that.
				m_byteBuffer = ByteBuffer.allocate(
						m_texture.texSize*m_texture.texSize*4);
			}else {
				m_byteBuffer = ByteBuffer.allocate(
						m_texture.texSize*m_texture.texSize);
			}

			// All drawing goes through this Canvas, which is null until this point.
			m_canvas = new Canvas(m_texture.image);

			//テクスチャ生成
			m_texture.id =  0;

			// Needs a current GL context; it uploads the still-empty bitmap and stores the new id.
			allocTexture(in_gl);

			// Set last so that updateTexture and onResume see the canvas only once it is complete.
			m_created = true;
	    }

	    //-------------------------------------------------------------
		// Canvas削除
		//-------------------------------------------------------------
	    void destroyCanvas(GL10 in_gl)
	    {
			// テクスチャを解放
			releaseTexture(in_gl);
			// After this getTextureID returns 0, while getTextureData and any drawing need a new
			// create before use.
			m_canvas = null;
			m_byteBuffer = null;
			m_texture = null;

			m_created= false;
	    }


	    //-------------------------------------------------------------
	    // onResume
	    //-------------------------------------------------------------
		public void onResume(GL10 in_gl) {
			// Re-uploads into the stored id; allocTexture keeps a non-zero id instead of
			// generating a new one.
			if ( m_created ){
				allocTexture( in_gl );
			}
			//キャンバスが生成されていたらテクスチャを再転送
		}

	    //-------------------------------------------------------------
		// onDestroy
		//-------------------------------------------------------------
		public void onDestroy(GL10 in_gl) {
			// Deletes only the GL texture; the bitmap and m_created remain, so onResume can upload
			// again.
			releaseTexture(in_gl);
		}

	    //-------------------------------------------------------------
		// テクスチャ作成
		//-------------------------------------------------------------
		private void allocTexture(GL10 in_gl) {
			// Holds either a newly generated name or the existing id for glBindTexture.
			int textures[] = new int[1];
			// 既にIDがある場合はIDを変えないようにするためここで処理を分岐。
			if ( m_texture.id == 0) {
				//テクスチャＩＤの作成
				in_gl.glGenTextures(1, textures, 0);
			}else{
				// Keeping the old id means values already returned by getTextureID still refer to
				// this canvas after a resume.
				textures[0] = m_texture.id;
			}
			//テクスチャをＯｐｅｎＧＬにバインド
			in_gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			//テクスチャの引き伸ばし方法の設定
			// GL_TEXTURE_MAG_FILTER テクスチャが引き伸ばされるときの補完方法
			// GL_TEXTURE_MIN_FILTER テクスチャが圧縮されるときの補完方法
			in_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			// Linear filtering in both directions smooths text that is drawn scaled.
			in_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

			// Clamping stops the sampler from wrapping into the opposite edge of the texture.
			in_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			in_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			// Uploads the whole power-of-two bitmap; GLUtils takes the GL format from the bitmap
			// config.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, m_texture.image, 0);

			// Stored after the upload so that the id also stays zero if nothing was generated.
			m_texture.id = textures[0];
		}

	    //-------------------------------------------------------------
		// テクスチャ開放
		//-------------------------------------------------------------
		private void releaseTexture(GL10 in_gl) {
			// テクスチャリソースを解放し、IDをリセット
			if ( m_texture.id != 0) {
				// Deletes the texture and resets the id to 0 so a second release does nothing.
				int[] textures={m_texture.id};
				in_gl.glDeleteTextures(1, textures, 0);
			 	m_texture.id =0;
			}
		}

	    //-------------------------------------------------------------
		// テクスチャＩＤ取得
		//-------------------------------------------------------------
		public synchronized int getTextureID() {
			// Returns 0 while no texture struct exists.
			return ( m_texture != null ) ? m_texture.id : 0;
		}

		//-------------------------------------------------------------
		// テクスチャ情報取得
		//-------------------------------------------------------------
		public int[] getTextureData(){
			// Order matches the D_TEX_INFO_* indexes; m_texture must be non-null.
			return new int[] {m_texture.id , m_texture.width , m_texture.height ,m_texture.texSize};
		}

	    //-------------------------------------------------------------
		// テクスチャ更新
		//-------------------------------------------------------------
		// GL_APICALL void GL_APIENTRY glTexSubImage2D (
		// 		GLenum target, GLint level, GLint xoffset, GLint yoffset,
		//		GLsizei width, GLsizei height,
		//		GLenum format, GLenum type, const GLvoid *pixels

		void updateTexture(GL10 in_gl)
		{
			// Does nothing before creation or after destroy.
			if(m_created){
				//テクスチャをＯｐｅｎＧＬにバインド
				in_gl.glBindTexture(GL10.GL_TEXTURE_2D, m_texture.id);
				// ByteBufferに変換
				m_byteBuffer.position(0);
				// Copies the whole bitmap; the position is rewound before and after so both the
				// copy and the GL read start at byte 0.
				m_texture.image.copyPixelsToBuffer(m_byteBuffer);
				m_byteBuffer.position(0);

				// マーキー設定時は基準Y座標から行の合計高さ分だけ、テクスチャの高さまで転送する
				int h = m_texture.height;
				if ( m_marqueeData != null) {
					// Without marquee data only the canvas height in rows is uploaded.
					h = Math.min( (int) (m_marqueeData.m_baseY + m_marqueeData.m_totalHeight), m_texture.texSize );
				}

				//fullcolor
				int glType = m_fullcolor ? GL10.GL_RGBA : GL10.GL_ALPHA;
				//テクスチャのアップデート
				in_gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0,
						m_texture.texSize, h, glType, GL10.GL_UNSIGNED_BYTE,
						m_byteBuffer);
				
			}
		}

		//-------------------------------------------------------------
		// マーキー文字列数の取得
		//-------------------------------------------------------------
		int getSpritedStringNum() {
			// Valid only after addMarqueeData has run on a created canvas.
			return m_marqueeData.m_lineNum;
		}

		//-------------------------------------------------------------
		// 総文字列長取得
		//-------------------------------------------------------------
		float getTotalLength() {
			// Sum of the widths that setData added.
			return m_marqueeData.m_totalWidth;
		}
		//-------------------------------------------------------------
		// 頂点座標取得。
		// in_substrIdx => 文字列のインデックス
		//-------------------------------------------------------------
		float[] getVertices(int in_substrIdx ) {
			// Vector.elementAt throws for an index outside the line count.
			return m_marqueeData.m_vertexBufferVec.elementAt(in_substrIdx);
		}
		//-------------------------------------------------------------
		// テクスチャ座標取得
		// in_substrIdx => 文字列のインデックス
		//-------------------------------------------------------------
		float[] getTexCoords(int in_substrIdx) {
			// Same indexing as getVertices.
			return m_marqueeData.m_texCoordBufferVec.elementAt(in_substrIdx);
		}

	    //-------------------------------------------------------------
		// マーキー
		//-------------------------------------------------------------
		void setMarqueeString(String in_str, int in_x, int in_y) {
			// Only forwards to addMarqueeData.
			addMarqueeData( in_str, in_x, in_y);
		}

		void onUpdateMarquee(GL10 in_gl) {
		}
		void onDrawMarquee(GL10 in_gl) {
		}
	    //-------------------------------------------------------------
		// マーキー
	    // 文字列が横幅に収まりきらない場合、折り返す。
		//-------------------------------------------------------------
		private void addMarqueeData(String in_sourceString, int in_px, int in_py) {

			int recurFlg;
			String str;

			// Without a created canvas nothing is drawn and the previous marquee data stays.
			if ( m_created) {
				float stringWidth;

				// The whole bitmap is erased, not only the canvas area, and the old layout is
				// dropped before the new one is built.
				m_texture.image.eraseColor(Color.TRANSPARENT);
				m_marqueeData = null;
				MarqueeData marqueeData = new MarqueeData();

				marqueeData.m_baseX = in_px;	//基準X座標をセット
				marqueeData.m_baseY = in_py;	//基準Y座標をセット

				// Wrapping is measured against the bitmap width (texSize), which can exceed the
				// requested canvas width.
				float texWidth = m_texture.image.getWidth();
				int lineNum;

				//文字列幅測定
				stringWidth = m_paint.measureText(in_sourceString);
				//文字列幅測定 １行に収まったら
				if( stringWidth < texWidth ){
					marqueeData.setData(in_sourceString , in_px , in_py , stringWidth);
					drawString(in_sourceString , in_px , in_py , 0);
					marqueeData.m_lineNum=1;
				}
				//1行に収まりきらなかったら
				else{
					lineNum = 0;
					str = in_sourceString;

					recurFlg = 0;
					int recurStartIdx=0;
					int recurEndIdx = str.length();
					float fontHeight = 0;
					float fontWidth  = 0;

					// Shrinks the end index one character at a time until the piece fits, draws
					// it, then restarts with the rest, so a line of n characters can take up to n
					// measurements. A single character wider than the bitmap takes a line alone.
					for (;;){
						//開始～終了(未満)インデックスの範囲の横幅
						fontWidth=m_paint.measureText(str, recurStartIdx, recurEndIdx);
						// recurEndIdx == 1 accepts a one-character piece even when it is too wide,
						// so every pass consumes at least one character.
						if( fontWidth < texWidth || recurEndIdx == 1 ){
							//指定幅より小さい
							if(recurFlg != 0){
								//前回、指定幅以上だったのでここまでの文字を書込み
								fontHeight = -m_fontMetrics.top + m_fontMetrics.bottom;
								// 座標を設定し、テキストの書き込み

								float posy = fontHeight * lineNum;

								// Wrapped lines are drawn at x 0 and y = line height × line index,
								// for example y 70 for the third line at height 35; in_px and
								// in_py are only kept as base values.
								String subStr=str.substring(recurStartIdx, recurEndIdx);
								marqueeData.setData(subStr , 0 , posy , fontWidth);
								drawString( subStr , 0 ,(int)posy , 0);
								lineNum ++;

								// 残りの文字で再トライ
								str = str.substring(recurEndIdx ,str.length());

								//開始終了文字インデックスを初期化、先頭から終わりまで再計測
								recurStartIdx = 0;
								// Measuring restarts from the full remaining text after each drawn
								// line.
								recurEndIdx = str.length();
								recurFlg =0;
							}
							//残りの文字がすべて指定幅より狭ければ
							else{
								fontHeight = -m_fontMetrics.top + m_fontMetrics.bottom;
								float posy = fontHeight * lineNum;// 座標を設定し、テキストの書き込み
								marqueeData.setData(str , 0 , posy , fontWidth);
								drawString( str , 0 ,(int)posy ,0);
								// Counts the final piece as well, so two wrapped lines plus the
								// rest give 3.
								marqueeData.m_lineNum = lineNum +1;
								break; //ループ終了
							}
						} else{
							//文字列幅が横幅に収まりきらない場合
							//現在の文字列の末尾インデックス-1
							recurFlg = 1;
							recurEndIdx-=1;
						}
					}
				}
				// Published only after the layout is complete, so readers never see a half-built
				// layout.
				m_marqueeData = marqueeData;
			}
		}


	    //---------------------------------------
	    // マーキーデータを表すクラス。
	    //--------------------------------------
	    private class MarqueeData {
	        //
	        // 文字列の VertexBuffer, UV. サイズｘ行
	        //
	        Vector<float[ ]> m_vertexBufferVec  = new Vector<float[ ]>(0);
	        /**
	         * One entry per line, added in step with m_vertexBufferVec by setData.
	         */
	        Vector<float[ ]> m_texCoordBufferVec= new Vector<float[ ]>(0);
	        /**
	         * Width of each line, in the same order as the vertex and texture-coordinate buffers.
	         */
	        Vector<Float> 	 m_widthVec         = new Vector<Float>(0);
	        /**
	         * A rectangle per line from 0,0 to the line width by the line height.
	         */
	        Vector<RectF>  m_visibleRectVec 	 = new Vector<RectF>(0);
	        /**
	         * Position given to setMarqueeString; updateTexture adds m_baseY to the total height
	         * to choose how many rows to upload.
	         */
	        int m_baseX;
	        int m_baseY;

	        //
	        // 状態
	        //
	        int m_state;

	        //
	        // カウンタ
	        //
	        int m_counter;

	        //
	        // 行数
	        //
	        int m_lineNum;

	        //
	        // １行の高さ
	        //
	        float m_oneLineHeight;

	        
	        //
	        // 文字列の横幅の合計値、高さの合計値
	        //
	        float m_totalWidth;
	        float m_totalHeight;

	        //
	        // コンストラクタ
	        //
	        MarqueeData(){
	            m_totalWidth = 0;
	            m_totalHeight= 0;
	            m_baseX = 0;
	            m_baseY = 0;
	            m_state = 0;
	            m_counter = 0;
	            m_lineNum = 0;

	            m_oneLineHeight = 0.0f;
	        }

	        /**
	         * Builds one line's geometry from the current font metrics and adds its width and
	         * height to the running totals.
	         */
	        void setData(String in_subStr, float in_x, float in_y, float in_width){
	            float top = -m_fontMetrics.top + m_fontMetrics.bottom;
	            m_oneLineHeight = top;
	            RectF r = new RectF();
	            r.left 	= 0;
	            r.top  	= 0;
	            r.right = in_width;
	            r.bottom= top;
	            m_visibleRectVec.add(r);

	            // The total length is the sum of all line widths, for example lines of 180 and 60
	            // give 240.
	            m_totalWidth += in_width;		//マーキー文字列の横幅を加算
	            // updateTexture uploads the rows down to the base Y plus this sum.
	            m_totalHeight+= top;//１行の高さを加算

	            m_widthVec.add(in_width);

	            //頂点バッファ作成
	            float[ ] vertexBuffer =
	            {
	                    0, 						0,
	                    in_width, 				0,
	                    0, 						top,
	                    in_width,				top
	            };

	            //テクスチャ座標作成
	            top = in_y;
	            // For the texture coordinates, top switches from the line height to the line's y
	            // position in the bitmap.
	            float bottom = in_y + m_oneLineHeight;
	            float left   = in_x;
	            float right  = in_x + in_width;
	            final float[ ] texCoord = {
	            	left  / m_texture.width , top    / m_texture.height,
	            	right / m_texture.width , top    / m_texture.height,
	            	left  / m_texture.width , bottom / m_texture.height,
	            	right / m_texture.width , bottom / m_texture.height
	            };

	            // Both vectors grow together, so index i refers to the same line in each.
	            m_vertexBufferVec.add(vertexBuffer);
	            m_texCoordBufferVec.add(texCoord);
	        }
	    }

	}
}
