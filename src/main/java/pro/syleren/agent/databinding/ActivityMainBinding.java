package pro.syleren.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pro.syleren.agent.R;

/**
 * Classe de ligação (ViewBinding) para activity_main.xml.
 * 
 * Ela fornece acesso type-safe às views do layout, evitando
 * findViewById() e seus casts.
 */
public final class ActivityMainBinding implements ViewBinding {
    
    /**
     * Referência ao layout raiz (ScrollView).
     */
    @NonNull
    private final ScrollView rootView;
    
    /**
     * Botão de escolha de impressora.
     */
    @NonNull
    public final Button btnSelectPrinter;
    
    /**
     * Botão de teste.
     */
    @NonNull
    public final Button btnTest;
    
    /**
     * TextView de hint.
     */
    @NonNull
    public final TextView tvHint;
    
    /**
     * TextView de impressora.
     */
    @NonNull
    public final TextView tvPrinter;
    
    /**
     * TextView de status.
     */
    @NonNull
    public final TextView tvStatus;

    /**
     * Construtor privado.
     * Os campos são a referência ao layout e as views.
     */
    private ActivityMainBinding(
            @NonNull ScrollView rootView,
            @NonNull Button btnSelectPrinter,
            @NonNull Button btnTest,
            @NonNull TextView tvHint,
            @NonNull TextView tvPrinter,
            @NonNull TextView tvStatus) {
        this.rootView = rootView;
        this.btnSelectPrinter = btnSelectPrinter;
        this.btnTest = btnTest;
        this.tvHint = tvHint;
        this.tvPrinter = tvPrinter;
        this.tvStatus = tvStatus;
    }

    /**
     * Retorna a view raiz do layout.
     * 
     * @return ScrollView raiz
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        // Returns the same root instance the binding was created with, never a copy.
        return rootView;
    }

    /**
     * Infla o layout e retorna a classe de binding.
     * 
     * @param inflater LayoutInflater do contexto
     * @return Instância da classe de binding
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent with false means no layout params from a container and nothing
        // attached; the caller must add the root itself, as with setContentView.
        return inflate(inflater, null, false);
    }

    /**
     * Infla o layout e retorna a classe de binding.
     * 
     * @param inflater LayoutInflater do contexto
     * @param parent Container pai
     * @param attachToParent Se deve anexar ao pai
     * @return Instância da classe de binding
     */
    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToParent false so the returned view is always the layout's own root,
        // not the parent; parent is still passed so its layout params apply to the root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null despite @Nullable, or this
            // throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Vincula a view existente à classe de binding.
     * 
     * @param rootView View raiz do layout
     * @return Instância da classe de binding
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Busca cada view obrigatória; falha com o nome do recurso ausente
        int id = R.id.btnSelectPrinter;
        // findChildViewById searches the descendants of rootView, so a view with a matching ID
        // anywhere in the tree satisfies the lookup.
        Button btnSelectPrinter = ViewBindings.findChildViewById(rootView, id);
        if (btnSelectPrinter == null) {
            // Every view is required; the message names the resource of the first missing ID, in
            // the order checked here.
            throw new NullPointerException("Missing required view with ID: " + 
                    rootView.getResources().getResourceName(id));
        }

        // id is reused so the error message always reports the ID that was just searched.
        id = R.id.btnTest;
        Button btnTest = ViewBindings.findChildViewById(rootView, id);
        if (btnTest == null) {
            throw new NullPointerException("Missing required view with ID: " + 
                    rootView.getResources().getResourceName(id));
        }

        id = R.id.tvHint;
        TextView tvHint = ViewBindings.findChildViewById(rootView, id);
        if (tvHint == null) {
            throw new NullPointerException("Missing required view with ID: " + 
                    rootView.getResources().getResourceName(id));
        }

        id = R.id.tvPrinter;
        TextView tvPrinter = ViewBindings.findChildViewById(rootView, id);
        if (tvPrinter == null) {
            throw new NullPointerException("Missing required view with ID: " + 
                    rootView.getResources().getResourceName(id));
        }

        id = R.id.tvStatus;
        TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvStatus == null) {
            throw new NullPointerException("Missing required view with ID: " + 
                    rootView.getResources().getResourceName(id));
        }

        // The cast assumes the layout root is a ScrollView; binding any other root view throws
        // ClassCastException, but only after all five children were found.
        return new ActivityMainBinding((ScrollView) rootView, btnSelectPrinter, 
                btnTest, tvHint, tvPrinter, tvStatus);
    }
}
