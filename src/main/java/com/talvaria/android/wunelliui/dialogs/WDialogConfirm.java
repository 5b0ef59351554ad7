/*
 * A full-screen confirm dialog with a title, a message, positive and negative buttons and an
 * optional text field. It reports true or false together with a tag to an IConfirmDialogListener.
 * The newInstance overloads store the texts in the arguments. The tag, target fragment, input flag
 * and cancel suppression go into static fields shared by every instance, so the latest call wins.
 * onAttach takes the listener from the target fragment or the host context. onCreateView wires the
 * buttons and the Enter key to closeWithResult, which animates out, calls the listener and
 * dismisses. With input enabled, the typed text is appended to the static tag after a "|" before
 * the callback.
 */
package com.talvaria.android.wunelliui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talvaria.android.vanguard.R;
import com.talvaria.android.wunelliui.widgets.WEditText;
import com.talvaria.android.wunelliui.widgets.WTextView;

public class WDialogConfirm extends DialogFragment 
                            implements View.OnKeyListener
{
    public interface IConfirmDialogListener {
        void onConfirmDialogClosed( String dialogTag, boolean buttonSuccess );
    }
    
    /**
     * When true, onCreateView shows the edit field, and the field's text is appended to the tag
     * sent back.
     */
    private static boolean withInput;
    /**
     * The overloads without supressCallback reset this to false.
     */
    private static boolean suppressCancelCallback;
    /**
     * Sent back as dialogTag. closeWithResult and onCancel append "|" plus the input to this
     * shared field itself, and the change lasts until the next newInstance call replaces it.
     */
    private static String tag;
    /**
     * The fragment that must implement IConfirmDialogListener; null means the host context must
     * implement it.
     */
    private static Fragment target;
    private WTextView titleView;
    private WTextView messageView;
    private WTextView positiveButton;
    private WTextView negativeButton;
    private WEditText inputField;
    private IConfirmDialogListener listener;
    /**
     * -1 keeps the layout's gravity. When input is enabled, onCreateView centers the message
     * anyway, after applying this value.
     */
    private int messageGravity = -1;
    
    

    /**
     * A plain yes/no dialog that reports to the host context, including on cancel, with no input
     * field.
     */
    public static WDialogConfirm newInstance( 
                    final String tag, 
                    final String title,
                    final String message,
                    final String positiveButton,
                    final String negativeButton ) 
    {
        WDialogConfirm dialog = new WDialogConfirm();
        Bundle args = new Bundle();
        args.putString( "dialog-title", title );
        args.putString( "dialog-message", message );
        args.putString( "dialog-positive", positiveButton );
        args.putString( "dialog-negative", negativeButton );
        dialog.setArguments( args );
        // Every overload writes all four static fields, so no value from an earlier dialog carries
        // over.
        WDialogConfirm.suppressCancelCallback = false;
        target    = null;
        withInput = false;
        WDialogConfirm.tag = tag;
        return dialog;
    }
    
     
    /**
     * Same as the plain form, but the callback goes to resultFragment.
     */
    public static WDialogConfirm newInstance( 
                    final String tag, 
                    final String title,
                    final String message,
                    final String positiveButton,
                    final String negativeButton,
                    final Fragment resultFragment ) 
    {
        WDialogConfirm dialog = new WDialogConfirm();
        Bundle args = new Bundle();
        args.putString( "dialog-title", title );
        args.putString( "dialog-message", message );
        args.putString( "dialog-positive", positiveButton );
        args.putString( "dialog-negative", negativeButton );
        dialog.setArguments( args );
        
        WDialogConfirm.suppressCancelCallback = false;
        target    = resultFragment;
        withInput = false;
        WDialogConfirm.tag = tag;
        return dialog;
    }
    
     
    /**
     * With supressCallback true, a back press or outside touch closes the dialog silently; button
     * clicks still call the listener.
     */
    public static WDialogConfirm newInstance( 
                    final String tag, 
                    final String title,
                    final String message,
                    final String positiveButton,
                    final String negativeButton,
                    final Fragment resultFragment,
                    final boolean supressCallback ) 
    {
        WDialogConfirm dialog = new WDialogConfirm();
        Bundle args = new Bundle();
        args.putString( "dialog-title", title );
        args.putString( "dialog-message", message );
        args.putString( "dialog-positive", positiveButton );
        args.putString( "dialog-negative", negativeButton );
        dialog.setArguments( args );
        
        WDialogConfirm.suppressCancelCallback = supressCallback;
        target    = resultFragment;
        withInput = false;
        WDialogConfirm.tag = tag;
        return dialog;
    }
    
    
    /**
     * The only overload that sets all four static values from its arguments.
     */
    public static WDialogConfirm newInstance( 
                    final String tag, 
                    final String title,
                    final String message,
                    final String positiveButton,
                    final String negativeButton,
                    final Fragment resultFragment,
                    final boolean supressCallback,
                    final boolean withUserInput ) 
    {
        WDialogConfirm dialog = new WDialogConfirm();
        Bundle args = new Bundle();
        args.putString( "dialog-title", title );
        args.putString( "dialog-message", message );
        args.putString( "dialog-positive", positiveButton );
        args.putString( "dialog-negative", negativeButton );
        dialog.setArguments( args );
        
        withInput = withUserInput;
        WDialogConfirm.suppressCancelCallback = supressCallback;
        target    = resultFragment;
        WDialogConfirm.tag = tag;
        return dialog;
    }
    
    
   /**
    * An input dialog that reports to the host context, with the cancel callback left on.
    */
   public static WDialogConfirm newInstance( 
                    final String tag, 
                    final String title,
                    final String message,
                    final String positiveButton,
                    final String negativeButton,
                    final boolean withUserInput ) 
    {
        WDialogConfirm dialog = new WDialogConfirm();
        Bundle args = new Bundle();
        args.putString( "dialog-title", title );
        args.putString( "dialog-message", message );
        args.putString( "dialog-positive", positiveButton );
        args.putString( "dialog-negative", negativeButton );
        dialog.setArguments( args );
        
        WDialogConfirm.suppressCancelCallback = false;
        target    = null;
        withInput = withUserInput;
        WDialogConfirm.tag = tag;
        return dialog;
    }
    
    
    
    /**
     * A non-null tag on the faded layout turns the entrance animations off, both here and in
     * closeWithResult. Views marked GONE are skipped.
     */
    @Override
    public void  onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
    
        View faded = getView().findViewById( R.id.wdialogconfirm_faded_layout );
        View box   = getView().findViewById( R.id.wdialogconfirm_box_layout );
                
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
     * A listener from setListener wins. Otherwise the cast target depends on whether a target
     * fragment was given, and a failed cast is rethrown naming the context.
     */
    @Override
    public void onAttach ( Context context )
    {
        super.onAttach( context );
        
        // make sure the context implements IConfirmDialogListener
        if ( listener == null )
        {
            try 
            {
                // caller is an activity
                if ( target == null ) {
                    listener = (IConfirmDialogListener) context;
                }
                
                // caller is a fragment
                else
                {
                    listener = (IConfirmDialogListener) target;
                }            
            } catch ( ClassCastException e ) {
                throw new ClassCastException( context.toString() + " must implement IConfirmDialogListener" );
            }
        }   
    }

    
    /**
     * Cancel always reports false. With input enabled, tag "rename" and typed text "abc", the
     * listener receives "rename|abc". inputField is looked up in both branches of onCreateView, so
     * it is set once the view exists.
     */
    @Override
    public void  onCancel( DialogInterface dialog )
    { 
        if ( withInput ) {
            tag = tag + "|" + inputField.getText();
        }
        if ( !suppressCancelCallback ) {
            listener.onConfirmDialogClosed( tag, false );
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Frameless, no-title style so the layout's faded background fills the screen.
        setStyle( STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar );
    }

    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
    {
        // Make dialog transparent!
        getDialog().getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );

        // This layout must contain the title, message, both buttons and the edit field, since
        // those lookups are not null-checked; only the close button is optional.
        View view = inflater.inflate( R.layout.wdialog_confirm, container );
        
        // header
        titleView = (WTextView) view.findViewById( R.id.wdialogconfirm_title );
        titleView.setText( getArguments().getString("dialog-title") );
        
        // message
        messageView = (WTextView) view.findViewById( R.id.wdialogconfirm_message );
        messageView.setText( getArguments().getString("dialog-message") );
        if ( messageGravity != -1 ) {
            messageView.setGravity( messageGravity );
        }
                
        // optional input
        if ( withInput ) 
        {
            inputField = (WEditText) view.findViewById( R.id.wdialogconfirm_edittext );
            inputField.setVisibility( View.VISIBLE );
            // Centers the message above the input field, overriding any value from
            // setMessageAlignment.
            messageView.setGravity( Gravity.CENTER );
            inputField.setOnKeyListener( this );
        }
        else
        {
            inputField = (WEditText) view.findViewById( R.id.wdialogconfirm_edittext );
            // The field is still looked up when input is off, so it is never null after this
            // method.
            inputField.setVisibility( View.GONE );
        }
        
        // positive button
        positiveButton = (WTextView) view.findViewById( R.id.wdialogconfirm_positive );
        positiveButton.setText( getArguments().getString("dialog-positive") );
        positiveButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v ) {
                closeWithResult( tag, true );
            }
        });
        
        // negative button
        negativeButton = (WTextView) view.findViewById( R.id.wdialogconfirm_negative );
        negativeButton.setText( getArguments().getString("dialog-negative") );
        negativeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v ) {
                closeWithResult( tag, false );
            }
        });
        
        // close button
        View closeButton = view.findViewById( R.id.wdialogconfirm_btn_close );        
        // The close button reports false, exactly like the negative button.
        if ( closeButton != null )
        {
            closeButton.setOnClickListener( new View.OnClickListener() 
            {     
                @Override
                public void onClick( View v ) {
                    closeWithResult( tag, false );
                }
            });
        }
        
        return view;
    }


    @Override
    public boolean onKey( View view, int keyCode, KeyEvent event ) 
    {
        // Enter fires for both key down and key up, so only key up closes the dialog; returning
        // false lets the key reach the field.
        if ( keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP ) {
            closeWithResult( tag, true );
        }
        return false;
    }

    
    @Override
    public void onSaveInstanceState( Bundle outState ) 
    {
        // Adds an entry to the saved state whose key and value are both the class's simple name.
        outState.putString( WDialogConfirm.class.getSimpleName(), WDialogConfirm.class.getSimpleName() );
        super.onSaveInstanceState( outState );                
    }

    
    @Override
    public void onViewCreated ( View view, Bundle savedInstanceState ) 
    {
        // Resizes the window when the soft keyboard appears, so the layout shrinks to make room
        // for it.
        getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
        super.onViewCreated( view, savedInstanceState );
    }


    /**
     * Setting this before the dialog is shown skips the lookup in onAttach, which only runs while
     * the listener is null.
     */
    public void setListener( IConfirmDialogListener confirmDialogListener ) {
        this.listener = confirmDialogListener;
    }
    
    
    /**
     * Applied in onCreateView, so it must be called before the dialog is shown; it has no visible
     * effect when input is enabled.
     */
    public void setMessageAlignment( int gravity ) {
        messageGravity = gravity;
    }
    
    
    /**
     * Appends the input before choosing whether to animate, so both branches report the same tag.
     * With the faded tag null, the callback and dismiss wait for the box exit animation to end;
     * otherwise they run at once.
     */
    private void closeWithResult( final String tag, final boolean result )
    {
        View faded = getView().findViewById( R.id.wdialogconfirm_faded_layout );
        View box   = getView().findViewById( R.id.wdialogconfirm_box_layout );
        
        if ( withInput ) {
            WDialogConfirm.tag = WDialogConfirm.tag + "|" + inputField.getText();
        }
        
        if ( faded.getTag() == null )
        { 
            Animation bgOut  = AnimationUtils.loadAnimation( getActivity(), R.anim.dialog_bg_out );
            Animation boxOut = AnimationUtils.loadAnimation( getActivity(), R.anim.dialog_box_out );
                        
            faded.startAnimation( bgOut );
            box.startAnimation( boxOut );
            
            boxOut.setAnimationListener( new Animation.AnimationListener() 
            {
                @Override
                public void onAnimationEnd( Animation animation ) 
                {
                    // Reads the static tag when the animation ends, after the input has been
                    // appended.
                    listener.onConfirmDialogClosed( WDialogConfirm.tag, result );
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
            listener.onConfirmDialogClosed( WDialogConfirm.tag, result );
            dismiss();
        }
    }
}
