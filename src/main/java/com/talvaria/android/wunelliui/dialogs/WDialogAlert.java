/*
 * A full-screen, frameless alert dialog with a title, a message and one button, which fades its
 * background and box in on start and out on close. The newInstance overloads put the texts in the
 * fragment arguments. The tag, callback flag, target fragment and extra object go into static
 * fields, so the values from the latest newInstance call apply to every instance. onAttach picks
 * the listener from those statics. Button clicks and cancel both route through notifyClosed, which
 * reports a success value of true to whichever listener is set.
 */
package com.talvaria.android.wunelliui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talvaria.android.vanguard.R;
import com.talvaria.android.wunelliui.widgets.WTextView;

public class WDialogAlert extends DialogFragment 
{
    /**
     * Static, so it is shared by all instances; onAttach reads it to decide whether to look up a
     * listener at all.
     */
    private static boolean callbackEnabled;
    private static Fragment target;
    private static String dialogTag;
    /**
     * A non-null extra switches the callback from IAlertDialogListener to AlertResultListener, and
     * onAlertResult receives it back unchanged.
     */
    private static Object extra;
    private IAlertDialogListener listener;
    private AlertResultListener resultListener;
    private WTextView titleView;
    private WTextView messageView;
    private WTextView okButton;
    /**
     * onCreateView inflates this layout. The title, message, OK and close views may be missing
     * because each lookup is null-checked. The faded and box layouts must exist because the
     * animation code uses them without checks.
     */
    private int layoutId = R.layout.wdialog_alert;
    /**
     * -1 means the message keeps the gravity defined in the layout.
     */
    private int textGravity = -1;
    
    
    public interface IAlertDialogListener {
        void onAlertDialogClosed( String dialogTag, boolean buttonSuccess );
    }
    
    interface AlertResultListener {
        void onAlertResult( String dialogTag, boolean buttonSuccess, Object extra );
    }
    
    
    /**
     * With no target fragment and no extra object, onAttach casts the host context to
     * IAlertDialogListener when enableCallback is true.
     */
    public static WDialogAlert newInstance( 
                    String tag, 
                    String title, 
                    String message,
                    String okButtonText,
                    boolean enableCallback ) 
    {
        WDialogAlert dialog = new WDialogAlert();
        Bundle args = new Bundle();
        args.putString( "dialog-title", title );
        args.putString( "dialog-message", message);
        args.putString( "dialog-btn", okButtonText );
        
        callbackEnabled = enableCallback;
        target          = null;
        extra           = null;
        dialogTag       = tag;
        dialog.setArguments( args );
        return dialog;
    }
    
    
    /**
     * Stores no button text, so the OK button keeps its layout text, because onCreateView only
     * sets it when the "dialog-btn" key exists.
     */
    public static WDialogAlert newInstance( 
                    String tag, 
                    String title,
                    String message,
                    boolean enableCallback ) 
    {
        WDialogAlert dialog = new WDialogAlert();
        Bundle args = new Bundle();
        args.putString( "dialog-title", title );
        args.putString( "dialog-message", message );
        
        callbackEnabled = enableCallback;
        target          = null;
        extra           = null;
        dialogTag       = tag;
        dialog.setArguments( args );
        return dialog;
    }
    
        
    /**
     * A non-null resultFragment supplies the listener instead of the host context. A non-null
     * extraObj means that listener must implement AlertResultListener, and it gets extraObj back
     * on close.
     */
    public static WDialogAlert newInstance( 
                    String tag, 
                    String title, 
                    String message, 
                    String okButtonText,
                    boolean enableCallback, 
                    Object extraObj, 
                    Fragment resultFragment ) 
    {
        WDialogAlert dialog = new WDialogAlert();
        Bundle args = new Bundle();
        args.putString( "dialog-title", title );
        args.putString( "dialog-message", message );
        args.putString( "dialog-btn", okButtonText );
        
        callbackEnabled = enableCallback;
        dialogTag       = tag;
        target          = resultFragment;
        extra           = extraObj;
        dialog.setArguments( args );
        return dialog;
    }
    
    
    /**
     * Plays the entrance animations once the view exists. A non-null tag on the faded layout turns
     * animations off, both here and in dismissWithAnimation. Views marked GONE are not animated.
     */
    @Override
    public void  onActivityCreated( Bundle savedInstanceState ) 
    {
        super.onActivityCreated( savedInstanceState );        
        View faded = getView().findViewById( R.id.wdialogalert_faded_layout );
        View box   = getView().findViewById( R.id.wdialogalert_box_layout );
                
        if ( faded.getTag() == null )
        {
            if ( faded.getVisibility() != View.GONE ) {
                faded.startAnimation( AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_bg_in) );
            }
            if ( box.getVisibility() != View.GONE ) {
                box.startAnimation( AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_box_in) );
            }
        }
    }
    
    
    /**
     * A listener already set through setListener is kept. Example: with target and extra both
     * null, the context is cast to IAlertDialogListener; with both set, the target is cast to
     * AlertResultListener. A failed cast is rethrown as a ClassCastException naming the context.
     */
    @Override
    public void onAttach ( Context context )
    {
        super.onAttach( context );
        
        // make sure the context implements IAlertDialogListener
        if ( callbackEnabled && listener == null )
        {
            try 
            {
                if ( target == null ) 
                {
                    if ( extra == null ) {
                        listener = (IAlertDialogListener) context;
                    } else {
                        resultListener = (AlertResultListener) context;
                    }
                }
                else
                {
                    if ( extra == null ) {
                        listener = (IAlertDialogListener) target;
                    } else {
                        resultListener = (AlertResultListener) target;
                    }
                }
                    
            } catch ( ClassCastException e ) {
                throw new ClassCastException( context.toString() + " must implement IAlertDialogListener" );
            }
        }   
    }

    
    /**
     * A back press or outside touch reports the same true result as the OK button, since
     * notifyClosed takes no result argument.
     */
    @Override
    public void  onCancel( DialogInterface dialog )
    { 
        // Either listener receives the callback on cancel.
        if ( listener != null || resultListener != null ) {
            notifyClosed();
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // No frame and a no-title theme, so the layout's own faded background can fill the screen.
        setStyle( STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar );
    }

    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
    {
        // Make dialog transparent!
        getDialog().getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
        // Inflated into the container supplied by the dialog fragment, with the transparent window
        // background set first so only the layout's own background shows.
        View view = inflater.inflate( layoutId, container );
        
        // create dialog
        titleView = (WTextView) view.findViewById( R.id.wdialogalert_title );
        if ( titleView != null ) {
            titleView.setText( getArguments().getString("dialog-title") );
        }
        
        // text message if any
        messageView = (WTextView) view.findViewById( R.id.wdialogalert_messge );
        if ( messageView != null ) 
        {  
            messageView.setText( getArguments().getString("dialog-message") );
            if ( textGravity != -1 ) {
                messageView.setGravity( textGravity );
            }
        }
                
        // ok button
        okButton = (WTextView) view.findViewById( R.id.wdialogalert_ok );
        if ( okButton != null )
        {
            if ( getArguments().containsKey("dialog-btn") ) {
                okButton.setText( getArguments().getString("dialog-btn") );
            }
            okButton.setOnClickListener( new View.OnClickListener() 
            {     
                @Override
                public void onClick( View v ) {
                    dismissWithAnimation();
                }
            });
        }
        
        // close button
        View closeButton = view.findViewById( R.id.wdialogalert_btn_close );        
        if ( closeButton != null )
        {
            closeButton.setOnClickListener( new View.OnClickListener() 
            {     
                @Override
                public void onClick( View v ) {
                    dismissWithAnimation();
                }
            });
        }
        
        return view;
    }
    
    
    /**
     * Returns this so it can be chained after newInstance; it only has an effect when called
     * before onCreateView runs.
     */
    public WDialogAlert setLayoutId( int layoutResId )
    {
        layoutId = layoutResId;
        return this;
    }
    
    
    /**
     * Setting this before the dialog is shown skips the cast in onAttach, which only looks up a
     * listener while this one is still null.
     */
    public void setListener( IAlertDialogListener dialogListener ) {
        listener = dialogListener;
    }
    
    
    public void setTextGravity( int gravity ) {
        textGravity = gravity;
    }


    /** Notifies the listener that the dialog was closed. */
    private void notifyClosed()
    {
        // resultListener takes precedence, and callers check first that at least one listener is
        // set. The result is always true: for example, tag "saved" with extra 5 gives
        // onAlertResult("saved", true, 5).
        if ( resultListener == null ) {
            listener.onAlertDialogClosed( dialogTag, true );
        } else {
            resultListener.onAlertResult( dialogTag, true, extra );
        }
    }


    /**
     * The OK button and the close button share this close path. With animations on, the callback
     * and dismiss wait for the box exit animation to end, so the listener hears of the close only
     * after the box has animated out.
     */
    private void dismissWithAnimation()
    {
        View faded = getView().findViewById( R.id.wdialogalert_faded_layout );
        View box   = getView().findViewById( R.id.wdialogalert_box_layout );
        
        if ( faded.getTag() == null )
        { 
            Animation bgOut  = AnimationUtils.loadAnimation( getActivity(), R.anim.dialog_bg_out );
            Animation boxOut = AnimationUtils.loadAnimation( getActivity(), R.anim.dialog_box_out );
                        
            faded.startAnimation( bgOut );
            box.startAnimation( boxOut );
            
            // Only the box animation carries the listener, so its duration decides when the
            // callback fires and the dialog closes.
            boxOut.setAnimationListener( new Animation.AnimationListener() 
            {
                @Override
                public void onAnimationEnd( Animation animation ) 
                {
                    if ( listener != null || resultListener != null ) {
                        notifyClosed();
                    }
                    dismiss();
                }
                @Override
                public void onAnimationRepeat( Animation animation ) {}
                @Override
                public void onAnimationStart( Animation animation ) {}
            });
        }
        else 
        {
            // With the faded tag set, no animation runs, so the callback and dismiss happen right
            // away.
            if ( listener != null || resultListener != null ) {
                notifyClosed();
            }
            dismiss();
        }
    }
}
