/*
 * Binds the home screen from activity_main to typed fields. inflate builds the layout and passes
 * its root to bind, which resolves twelve child views by id and reuses the root itself as
 * homeScrollRoot. A binding is created only after every lookup succeeds; otherwise bind throws
 * with the resource name of the first missing view. Callers show getRoot() and then read the
 * public fields. Those fields are final, so they keep pointing at the same views for the binding's
 * lifetime.
 */
package com.ralmevia.cotizapro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralmevia.cotizapro.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnVerTodos;

  @NonNull
  public final LinearLayout cardDocumentos;

  @NonNull
  public final LinearLayout cardMiNegocio;

  @NonNull
  public final LinearLayout cardNegocioInicio;

  @NonNull
  public final LinearLayout cardNuevaCotizacion;

  @NonNull
  public final LinearLayout cardNuevaProforma;

  /**
   * This field refers to the same object as rootView. It is exposed under its own name, while
   * getRoot returns the private field.
   */
  @NonNull
  public final ScrollView homeScrollRoot;

  @NonNull
  public final ImageView imgLogoInicio;

  @NonNull
  public final ImageView imgWhatsappInicio;

  @NonNull
  public final LinearLayout layoutRecientes;

  @NonNull
  public final TextView tvNegocioDetalleInicio;

  @NonNull
  public final TextView tvNegocioInicio;

  @NonNull
  public final TextView tvSinRecientes;

  /**
   * Only bind calls this constructor, after every argument has been checked for null. The same
   * ScrollView arrives twice, as rootView and as homeScrollRoot.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull TextView btnVerTodos,
      @NonNull LinearLayout cardDocumentos, @NonNull LinearLayout cardMiNegocio,
      @NonNull LinearLayout cardNegocioInicio, @NonNull LinearLayout cardNuevaCotizacion,
      @NonNull LinearLayout cardNuevaProforma, @NonNull ScrollView homeScrollRoot,
      @NonNull ImageView imgLogoInicio, @NonNull ImageView imgWhatsappInicio,
      @NonNull LinearLayout layoutRecientes, @NonNull TextView tvNegocioDetalleInicio,
      @NonNull TextView tvNegocioInicio, @NonNull TextView tvSinRecientes) {
    this.rootView = rootView;
    this.btnVerTodos = btnVerTodos;
    this.cardDocumentos = cardDocumentos;
    this.cardMiNegocio = cardMiNegocio;
    this.cardNegocioInicio = cardNegocioInicio;
    this.cardNuevaCotizacion = cardNuevaCotizacion;
    this.cardNuevaProforma = cardNuevaProforma;
    this.homeScrollRoot = homeScrollRoot;
    this.imgLogoInicio = imgLogoInicio;
    this.imgWhatsappInicio = imgWhatsappInicio;
    this.layoutRecientes = layoutRecientes;
    this.tvNegocioDetalleInicio = tvNegocioDetalleInicio;
    this.tvNegocioInicio = tvNegocioInicio;
    this.tvSinRecientes = tvSinRecientes;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, which leaves the root detached for the caller
    // to use in setContentView or to add elsewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here so that inflate returns the ScrollView root rather than parent,
    // which bind needs for its cast. The view is added to parent only afterwards. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching. A break therefore leaves id naming the view that
    // was not found, and the code after the block turns that id into the error message. The
    // lookups run in the order written, and the first failure stops the rest.
    missingId: {
      id = R.id.btnVerTodos;
      TextView btnVerTodos = ViewBindings.findChildViewById(rootView, id);
      if (btnVerTodos == null) {
        break missingId;
      }

      id = R.id.cardDocumentos;
      LinearLayout cardDocumentos = ViewBindings.findChildViewById(rootView, id);
      if (cardDocumentos == null) {
        break missingId;
      }

      id = R.id.cardMiNegocio;
      LinearLayout cardMiNegocio = ViewBindings.findChildViewById(rootView, id);
      if (cardMiNegocio == null) {
        break missingId;
      }

      id = R.id.cardNegocioInicio;
      LinearLayout cardNegocioInicio = ViewBindings.findChildViewById(rootView, id);
      if (cardNegocioInicio == null) {
        break missingId;
      }

      id = R.id.cardNuevaCotizacion;
      LinearLayout cardNuevaCotizacion = ViewBindings.findChildViewById(rootView, id);
      if (cardNuevaCotizacion == null) {
        break missingId;
      }

      id = R.id.cardNuevaProforma;
      LinearLayout cardNuevaProforma = ViewBindings.findChildViewById(rootView, id);
      if (cardNuevaProforma == null) {
        break missingId;
      }

      // The root view itself is the homeScrollRoot view.
      ScrollView homeScrollRoot = (ScrollView) rootView;

      // The lookups continue after the root alias. A missing imgLogoInicio therefore still fails,
      // even though homeScrollRoot needed no search.
      id = R.id.imgLogoInicio;
      ImageView imgLogoInicio = ViewBindings.findChildViewById(rootView, id);
      if (imgLogoInicio == null) {
        break missingId;
      }

      id = R.id.imgWhatsappInicio;
      ImageView imgWhatsappInicio = ViewBindings.findChildViewById(rootView, id);
      if (imgWhatsappInicio == null) {
        break missingId;
      }

      id = R.id.layoutRecientes;
      LinearLayout layoutRecientes = ViewBindings.findChildViewById(rootView, id);
      if (layoutRecientes == null) {
        break missingId;
      }

      id = R.id.tvNegocioDetalleInicio;
      TextView tvNegocioDetalleInicio = ViewBindings.findChildViewById(rootView, id);
      if (tvNegocioDetalleInicio == null) {
        break missingId;
      }

      id = R.id.tvNegocioInicio;
      TextView tvNegocioInicio = ViewBindings.findChildViewById(rootView, id);
      if (tvNegocioInicio == null) {
        break missingId;
      }

      id = R.id.tvSinRecientes;
      TextView tvSinRecientes = ViewBindings.findChildViewById(rootView, id);
      if (tvSinRecientes == null) {
        break missingId;
      }

      // The root is cast once more for the rootView argument. Both casts throw ClassCastException
      // if activity_main's root is not a ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, btnVerTodos, cardDocumentos,
          cardMiNegocio, cardNegocioInicio, cardNuevaCotizacion, cardNuevaProforma, homeScrollRoot,
          imgLogoInicio, imgWhatsappInicio, layoutRecientes, tvNegocioDetalleInicio, tvNegocioInicio,
          tvSinRecientes);
    }
    // Control reaches this point only through a break. The message holds the full resource name,
    // such as "com.ralmevia.cotizapro:id/tvSinRecientes" when that TextView is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
