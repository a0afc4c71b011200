/*
 * Horizontal strip of person icons used to pick one person as a filter. Each icon is built from a
 * layout, with sizes and text visibility read from styled attributes. Icons are kept in
 * personIconList alongside the view hierarchy and matched to persons by id for updates and
 * removal. Clicking an icon toggles the selection, updates the marker on every icon and reports
 * the chosen person, or null, to the callback; filter sets the markers from code without notifying
 * it.
 */
package com.meldeza.pf.ui.widget.panels;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.widgets.scrolls.HorizontalParallaxScroll;
import com.meldeza.common.ui.widgets.scrolls.ParallaxScroll;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.images.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PersonFilterPanel extends HorizontalParallaxScroll implements View.OnClickListener {

  private Person curPerson = null;
  private Callback callback;
  private boolean textVisible = true;
  private int textSize;
  private int iconSize;
  private List<PersonIcon> personIconList;

  public PersonFilterPanel(Context context) {
    this(context, null);
  }

  public PersonFilterPanel(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PersonFilterPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Dimension resources give the defaults; any of textSize, iconSize and textVisible found in
    // the XML attributes or the default style overrides them.
    textSize = context.getResources().getDimensionPixelSize(R.dimen.person_filter_panel_text_size_default);
    iconSize = context.getResources().getDimensionPixelSize(R.dimen.person_filter_panel_icon_size_default);
    TypedArray atArray = context.obtainStyledAttributes(attrs, R.styleable.PersonFilterPanel, defStyle, 0);

    if (atArray != null) {
      int indexCount = atArray.getIndexCount();
      for (int i = 0; i < indexCount; i++) {
        int attr = atArray.getIndex(i);
        if (attr == R.styleable.PersonFilterPanel_textSize) {
          textSize = atArray.getDimensionPixelSize(attr, textSize);
        }
        if (attr == R.styleable.PersonFilterPanel_iconSize) {
          iconSize = atArray.getDimensionPixelSize(attr, iconSize);
        }
        if (attr == R.styleable.PersonFilterPanel_textVisible) {
          textVisible = atArray.getBoolean(attr, textVisible);
        }
      }
      // Returns the TypedArray to the framework, so it must not be read after this.
      atArray.recycle();
    }
    personIconList = new ArrayList<>();
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  /**
   * Appends to the icons already present rather than replacing them, so passing the same person
   * again yields a second icon.
   */
  public void setPersons(List<Person> personList) {
    for (Person person : personList) {
      addPerson(person);
    }
  }

  public void setPersons(Set<Person> personSet) {
    for (Person person : personSet) {
      addPerson(person);
    }
  }

  /**
   * The icon goes both into the view hierarchy and into personIconList; lookups, filter and click
   * handling iterate the list.
   */
  public void addPerson(Person person) {
    PersonIcon personIcon = new PersonIcon(getContext(), textSize, iconSize, textVisible);
    personIcon.setPerson(person);
    personIcon.setOnClickListener(this);
    addView(personIcon);
    personIconList.add(personIcon);
  }


  public int getCount() {
    return personIconList == null ? 0 : personIconList.size();
  }


  public void updPerson(Person person) {
    // Matches by id, so the argument may be a new copy of the person; an unknown id leaves the
    // panel unchanged.
    PersonIcon personIcon = ListFilter.find(personIconList, e -> e.getPersonId().equals(person.getId()));
    if (personIcon != null) {
      personIcon.setPerson(person);
    }
  }

  public void delPerson(Person person) {
    PersonIcon personIcon = ListFilter.find(personIconList, e -> e.getPersonId().equals(person.getId()));
    if (personIcon != null) {
      removeView(personIcon);
      personIconList.remove(personIcon);
      // Removing the selected person also clears the selection, without calling the callback.
      if (curPerson != null && curPerson.getId().equals(person.getId())) {
        curPerson = null;
      }
    }
  }

  public Person getCurPerson() {
    return curPerson;
  }

  /**
   * A null id clears the selection and shows every marker; a non-null id shows the marker only on
   * the matching icon but leaves curPerson as it was.
   */
  public void filter(UUID personId) {
    if (personId == null) {
      curPerson = null;
      for (PersonIcon personIcon : personIconList) {
        personIcon.setActive(true);
      }
    } else {
      for (PersonIcon personIcon : personIconList) {
        personIcon.setActive(personIcon.person.getId().equals(personId));
      }
    }
  }

  @Override
  public void onClick(View view) {
    UI.safeClick(() -> {
      PersonIcon personIcon = (PersonIcon) view;
      // Clicking another icon selects it and marks only that one; clicking the selected icon
      // deselects it, hides every marker and passes null to the callback.
      if (curPerson == null || !curPerson.getId().equals(personIcon.getPersonId())) {
        curPerson = personIcon.getPerson();
        for (PersonIcon pi : personIconList) {
          pi.setActive(pi == personIcon);
        }
      } else {
        curPerson = null;
        for (PersonIcon pi : personIconList) {
          pi.setActive(false);
        }
      }
      if (callback != null) {
        callback.onFilter(curPerson);
      }
    });
  }

  public interface Callback {
    void onFilter(Person person);
  }

  private static final class PersonIcon extends ParallaxScroll.Cell {

    private Person person;
    private TextView name;
    private FrameLayout frame;
    private View marker;
    private ImageView photo;
    private ImageView hiddenMarker;


    PersonIcon(Context context, int textSize, int iconSize, boolean textVisible) {
      super(context);
      inflate(context, R.layout.icon_person_filter_panel, this);
      name = (TextView) findViewById(R.id.name);
      frame = (FrameLayout) findViewById(R.id.frame);
      marker = findViewById(R.id.marker);
      photo = (ImageView) findViewById(R.id.photo);
      hiddenMarker = (ImageView) findViewById(R.id.is_hidden);
      name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      // The photo frame is an iconSize square with a 4dp margin on each side.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize);
      int margin = Utils.dpToPx(4f);
      params.setMargins(margin, margin, margin, margin);
      frame.setLayoutParams(params);
      View text1 = findViewById(R.id.text1);
      name.setTypeface(App.getRegularTypeface());
      // GONE rather than INVISIBLE, so with text off the icon takes only the photo's space.
      name.setVisibility(textVisible ? View.VISIBLE : View.GONE);
      text1.setVisibility(textVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getOrderId() {
      // Hidden persons get 1000 added to their sort value, so sort1 3 becomes 1003, above every
      // visible person as long as sort1 values stay under 1000.
      return person.getSort1() + (person.isHidden() ? 1000 : 0);
    }

    void setPerson(Person person) {
      this.person = person;
      float alpha;
      name.setText(person.getName());
      photo.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
      // Hidden persons are dimmed to 60% opacity and show a marker whose image follows status X or
      // D; any other status keeps the marker's previous image.
      if (person.isHidden()) {
        hiddenMarker.setVisibility(View.VISIBLE);
        if (person.getHiddenStatus().equals("X")) {
          hiddenMarker.setImageResource(R.drawable.img_item_visibility_off);
        }
        if (person.getHiddenStatus().equals("D")) {
          hiddenMarker.setImageResource(R.drawable.img_item_deleted);
        }
        alpha = 0.6f;
      } else {
        hiddenMarker.setVisibility(View.GONE);
        alpha = 1f;
      }
      setAlpha(alpha);
    }

    Person getPerson() {
      return person;
    }

    UUID getPersonId() {
      return person.getId();
    }

    void setActive(boolean active) {
      marker.setVisibility(active ? View.VISIBLE : View.GONE);
    }

  }
}
