/*
 * Forwards touch input from this GL view to native code as press (0), move (1) and release (2)
 * events keyed by pointer id. Press and move carry the pointer's view coordinates; release always
 * sends 0,0. The pause and resume overrides only call the GLSurfaceView versions.
 */
package com.ralverio.knack;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * タッチイベント処理を行う
 */
class MainView extends GLSurfaceView {
	private GameThread m_oGameThread;

	//ネイティブコール
	public native void JniRmzSetTouchInfo(int in_iState,int in_iID,float in_fX,float in_fY);

	//***************************************************************************//
	// コンストラクタ
	//***************************************************************************//
	public MainView(Context in_oContext,GameThread in_oGameThread) {
		super(in_oContext);
		m_oGameThread = in_oGameThread;
		// Makes the view focusable so it can receive input focus.
		setFocusable(true);
	}
	//***************************************************************************//
	// デストラクタ
	//***************************************************************************//
	public void finalize() throws Throwable {
		super.finalize();
	}
	//********************************************//
	// タッチ処理
	//********************************************//
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean blProc = false;
    	int iPointerNum = event.getPointerCount();

        // The low bits give the action type; the pointer index that changed is taken from the high
        // bits.
        int iAct = event.getAction() & MotionEvent.ACTION_MASK;
        int iActIdx = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

        int iId;
        int iIdx;
        float fX;
        float fY;
        
        switch (iAct) {
        case MotionEvent.ACTION_DOWN:
        	// 必ずある
        	iId = event.getPointerId(iActIdx);
        	// For a first touch the event holds one pointer, so the id is looked up by index and
        	// then mapped back to its index to read coordinates.
        	iIdx = event.findPointerIndex(iId);
        	fX = event.getX(iIdx);
        	fY = event.getY(iIdx);
        	JniRmzSetTouchInfo( 0, iId, fX, fY );
        	blProc = true;
            break;
        // A second finger sends a press for every pointer now down, so pointers already held are
        // reported as pressed again.
        case MotionEvent.ACTION_POINTER_DOWN:
        	// 配列を一回りして見つけ次第押下にする
			for (int i = 0; i < iPointerNum; i++) {
				iId = event.getPointerId(i);
				iIdx = event.findPointerIndex(iId);
				fX = event.getX(iIdx);
				fY = event.getY(iIdx);
				JniRmzSetTouchInfo( 0, iId, fX, fY );
			}
			blProc = true;
			break;
		case MotionEvent.ACTION_MOVE:
			//全部のツメを走査
			for (int i = 0; i < iPointerNum; i++) {
				iId = event.getPointerId(i);
				iIdx = event.findPointerIndex(iId);
				fX = event.getX(iIdx);
				fY = event.getY(iIdx);

				// Every current pointer is reported as moved, whether or not it changed position.
				JniRmzSetTouchInfo( 1, iId, fX, fY );
        	}
			blProc = true;
			break;
        case MotionEvent.ACTION_UP:
        	// 必ず一つある
        	iId = event.getPointerId(iActIdx);
        	// A release carries no position, only the pointer id.
        	JniRmzSetTouchInfo( 2, iId, 0, 0 );
        	blProc = true;
            break;
    	case MotionEvent.ACTION_CANCEL:
    	case MotionEvent.ACTION_POINTER_UP:	
    		// 離されたポインターを開放として通知する（キャンセル時は全ポインター）
    		for (int i = 0; i < iPointerNum; i++) {
				iId = event.getPointerId(i);
				iIdx = event.findPointerIndex(iId);
				// Cancel releases every pointer, while pointer-up releases only the one at the
				// action index.
				if ( iAct == MotionEvent.ACTION_CANCEL || i == iActIdx ) JniRmzSetTouchInfo( 2, iId, 0, 0 );
        	}
    		blProc = true;
   			break;
        default:
			break;
		}

		// Other actions are not forwarded and the event is not consumed.
		return blProc;
	}

	//***************************************************************************//
	// ポーズ処理 
	//***************************************************************************//
    @Override
    public void onPause() {    
    	super.onPause();
    }
	//***************************************************************************//
	// レジューム処理 
	//***************************************************************************//
    @Override
    public void onResume() {
    	super.onResume();
    }
}
