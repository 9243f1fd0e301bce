/*
 * Gives typed access to the views of the activity_documentos layout. inflate creates the layout
 * and hands its root to bind, which looks up three Buttons, a LinearLayout and a TextView by id.
 * The constructor is private and is called only from bind, so a binding always holds all five
 * children; if any is absent, bind throws an exception naming the first missing id. The layout
 * root must be a ScrollView, which getRoot returns.
 */
package com.ralmevia.cotizapro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralmevia.cotizapro.R;

public final class ActivityDocumentosBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCotizaciones;

  @NonNull
  public final Button btnProformas;

  @NonNull
  public final Button btnTodos;

  @NonNull
  public final LinearLayout layoutDocumentos;

  @NonNull
  public final TextView tvSinDocumentos;

  private ActivityDocumentosBinding(@NonNull ScrollView rootView, @NonNull Button btnCotizaciones,
      @NonNull Button btnProformas, @NonNull Button btnTodos,
      @NonNull LinearLayout layoutDocumentos, @NonNull TextView tvSinDocumentos) {
    this.rootView = rootView;
    this.btnCotizaciones = btnCotizaciones;
    this.btnProformas = btnProformas;
    this.btnTodos = btnTodos;
    this.layoutDocumentos = layoutDocumentos;
    this.tvSinDocumentos = tvSinDocumentos;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDocumentosBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout is inflated detached, so the root's XML layout params are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDocumentosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false and attaches by hand, so root is the inflated ScrollView
    // itself; with true, inflate would return parent and bind would cast and search the wrong
    // view. parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_documentos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDocumentosBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so after a break out of this labeled block it still holds
    // the id that failed. The lookups stop at the first absent view, and later views are not
    // checked.
    missingId: {
      id = R.id.btnCotizaciones;
      Button btnCotizaciones = ViewBindings.findChildViewById(rootView, id);
      if (btnCotizaciones == null) {
        break missingId;
      }

      id = R.id.btnProformas;
      Button btnProformas = ViewBindings.findChildViewById(rootView, id);
      if (btnProformas == null) {
        break missingId;
      }

      id = R.id.btnTodos;
      Button btnTodos = ViewBindings.findChildViewById(rootView, id);
      if (btnTodos == null) {
        break missingId;
      }

      id = R.id.layoutDocumentos;
      LinearLayout layoutDocumentos = ViewBindings.findChildViewById(rootView, id);
      if (layoutDocumentos == null) {
        break missingId;
      }

      id = R.id.tvSinDocumentos;
      TextView tvSinDocumentos = ViewBindings.findChildViewById(rootView, id);
      if (tvSinDocumentos == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the layout root is not a ScrollView.
      return new ActivityDocumentosBinding((ScrollView) rootView, btnCotizaciones, btnProformas,
          btnTodos, layoutDocumentos, tvSinDocumentos);
    }
    // getResourceName returns the full package:type/entry name. For example, a missing
    // btnProformas produces "Missing required view with ID:
    // com.ralmevia.cotizapro:id/btnProformas".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
