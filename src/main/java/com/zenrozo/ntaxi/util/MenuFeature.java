/*
 * Drives the slide-out navigation menu shared by the app's screens: it finds the menu views in the
 * host activity's layout, fills the list with fixed entries, and routes a tapped entry to its
 * activity or to the quit prompt. A toggle button in the top bar opens and closes the menu and
 * hides any extra top-bar button while the menu is open. Building the menu also loads the stored
 * profile into Global and, when the credit features are on, logs in to Parse and caches the saved
 * payment methods.
 */
package com.zenrozo.ntaxi.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.MenuAdapder;
import com.zenrozo.ntaxi.database.DatabaseHelper;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Menu;
import com.zenrozo.ntaxi.models.Profile;
import com.zenrozo.ntaxi.models.parse.FormaPagamento;
import com.zenrozo.ntaxi.ui.ActivationActivity;
import com.zenrozo.ntaxi.ui.CardList;
import com.zenrozo.ntaxi.ui.Coupon;
import com.zenrozo.ntaxi.ui.FavoriteActivity;
import com.zenrozo.ntaxi.ui.HelpActivity;
import com.zenrozo.ntaxi.ui.InfoActivity;
import com.zenrozo.ntaxi.ui.InviteActivity;
import com.zenrozo.ntaxi.ui.MyOrdersActivity;
import com.zenrozo.ntaxi.ui.ProfileActivity;
import com.zenrozo.ntaxi.ui.SignupActivity;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class MenuFeature {
  /**
   * Passed as current when the host screen matches no menu entry.
   */
  public static final int INVALID_POSITION = -1;
  
  /**
   * List position of the quit entry; picking it keeps the current screen open behind the quit
   * prompt.
   */
  public static final int MENU_POSITION = 7;
  
  private List<Menu> menuList;

  private ToggleButton btnMenu;

  private ListView listMenu;

  private TextView profileName;

  private LinearLayout topBar;

  private Button extraButton;

  private RelativeLayout wrapperListMenu;

  private MenuAdapder menuAdapter;

  private View extraButtonSpace;

  /**
   * Action code of the screen that owns this menu; tapping that same action only closes the menu,
   * and 0 marks the main screen, which is never finished.
   */
  private int current = 0;

  private Activity activity;

  private AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          setCurrentPosition(position);

        }
      };

  private View.OnClickListener onMenuClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The wrapper's visibility mirrors the toggle's checked state, which ToggleButton has
      // already flipped before this click callback runs.
      wrapperListMenu.setVisibility(btnMenu.isChecked() ? View.VISIBLE : View.GONE);

      if (btnMenu.isChecked()) {
        // extraButton and extraButtonSpace are always created together in addTopButton, so one
        // null check covers both.
        if (extraButton != null) {
          extraButton.setVisibility(View.GONE);
          extraButtonSpace.setVisibility(View.GONE);
        }
        btnMenu.setBackgroundResource(R.drawable.ic_top_menu_pressed);

        // The top bar's gravity moves the toggle to the right while the menu is open and back to
        // the left when it is closed.
        topBar.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      } else {
        if (extraButton != null) {
          extraButton.setVisibility(View.VISIBLE);
          extraButtonSpace.setVisibility(View.VISIBLE);
        }
        btnMenu.setBackgroundResource(R.drawable.ic_top_menu);
        topBar.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      }
    }
  };

  public MenuFeature(Activity activity, int current) {
    this.current = current;
    this.activity = activity;
    // Layouts without list_menu get no menu: every other view field stays null and createMenu is
    // skipped, so addTopButton and the click handling need a layout that has one.
    listMenu = (ListView) activity.findViewById(R.id.list_menu);
    if (listMenu != null) {
      profileName = (TextView) activity.findViewById(R.id.menu_profile_name);
      topBar = (LinearLayout) activity.findViewById(R.id.top_bar);
      wrapperListMenu = (RelativeLayout) activity.findViewById(R.id.wrapper_list_menu);
      btnMenu = (ToggleButton) activity.findViewById(R.id.btn_top_menu);
      btnMenu.setOnClickListener(onMenuClick);
      createMenu();
    }
  }

  public void addTopButton(int title, int resId, View.OnClickListener listener) {
    // A spacer 1 px high with weight 1 takes the free width of the top bar and pushes the inflated
    // button to the far end.
    extraButtonSpace = new View(activity);
    LinearLayout.LayoutParams paramsSpace = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    paramsSpace.weight = 1;
    extraButtonSpace.setLayoutParams(paramsSpace);

    View v = LayoutInflater.from(activity).inflate(resId, null);
    // The inflated layout must contain a Button with id add_target.
    extraButton = (Button) v.findViewById(R.id.add_target);
    extraButton.setText(activity.getText(title));
    extraButton.setOnClickListener(listener);
    // The spacer is added before the button so it sits between the menu toggle and the button.
    topBar.addView(extraButtonSpace);
    topBar.addView(v);
  }
  
  public void addTopButton(int title, int resId, View.OnClickListener listener, boolean addSomeEspecial) {
    // Builds the same spacer and button as the three-argument overload.
    extraButtonSpace = new View(activity);
    LinearLayout.LayoutParams paramsSpace = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    paramsSpace.weight = 1;
    extraButtonSpace.setLayoutParams(paramsSpace);

    View v = LayoutInflater.from(activity).inflate(resId, null);
    extraButton = (Button) v.findViewById(R.id.add_target);
    extraButton.setText(activity.getText(title));
    extraButton.setOnClickListener(listener);
    topBar.addView(extraButtonSpace);
    topBar.addView(v);
  }

  public void removeTopButton(int resId) {
    View v = topBar.findViewById(R.id.top_bar_resid);
    v.setVisibility(View.GONE);
  }

  private void createMenu() {
    // Entries are added so each one's action code equals its list position, 0 to 7, plus 8 and 9
    // when useCreditApp is set; setCurrentPosition relies on this when it compares a position with
    // MENU_POSITION.
    menuList = new ArrayList<Menu>();
    menuList.add(new Menu(R.string.menu_call_taxi, R.drawable.ic_menu_man_selector, 0));
    menuList.add(new Menu(R.string.menu_profile, R.drawable.ic_menu_profile_selector, 1));
    menuList.add(new Menu(R.string.menu_favorites, R.drawable.ic_menu_star_selector, 2));
    menuList.add(new Menu(R.string.menu_orders, R.drawable.ic_menu_cab_selector, 3));
    menuList.add(new Menu(R.string.menu_invite, R.drawable.ic_menu_invite_selector, 4));
    menuList.add(new Menu(R.string.menu_info, R.drawable.ic_menu_info_selector, 5));
    menuList.add(new Menu(R.string.menu_help, R.drawable.ic_menu_help_selector, 6));
    menuList.add(new Menu(R.string.menu_quit, R.drawable.ic_menu_quit_selector, 7));
    if (activity.getResources().getBoolean(R.bool.useCreditApp)) {
      menuList.add(new Menu(R.string.menu_card, R.drawable.ic_menu_card_selector, 8));
      menuList.add(new Menu(R.string.menu_cupon, R.drawable.ic_menu_coupon_selector, 9));
    }

    // The adapter receives current along with the entries.
    menuAdapter = new MenuAdapder(activity, R.layout.menu_item, menuList, current);
    listMenu.setAdapter(menuAdapter);
    listMenu.setOnItemClickListener(menuItemClick);


    if (current != INVALID_POSITION)
      listMenu.setSelection(current);
    listMenu.setSelectionAfterHeaderView();

    // The stored profile is reloaded into Global every time a menu is built, so each screen sees
    // the latest saved row, or null when none exists.
    Global.get().profile = getProfile();
    if (Global.get().profile != null) {
      profileName.setText(Global.get().profile.getName() + " " + Global.get().profile.getLastName());
      // Parse login is attempted only while Global holds no Parse user and the credit features are
      // enabled, so once a login succeeds later menus skip it.
      if (Global.get().parseUser == null && activity.getResources().getBoolean(R.bool.useCreditApp)) {
        Util.loginParse(new LogInCallback() {
          public void done(ParseUser user, ParseException e) {
            if (user != null) {
              Global.get().parseUser = user;
              // Payment methods are fetched only after a successful login and cached in Global.
              Util.loadPayments(new FindCallback<FormaPagamento>() {
                @Override
                public void done(List<FormaPagamento> cartoes, ParseException e) {
                  Global.get().formaPagamentosList = cartoes;
                }
              });
            }
          }

        });
      }
    }
  }

  /**
   * Maps a tapped row to its action, opens the matching screen, then closes the menu. From My
   * Orders (current 3), tapping Favorites (position 2) finishes My Orders and starts
   * FavoriteActivity, while tapping Quit (position 7) leaves it open and shows the quit prompt.
   */
  public void setCurrentPosition(int position) {
    int type = menuList.get(position).getAction();
    if (current != type) {
      // With current -1 this test passes, so any entry but quit finishes the host screen; action 0
      // has no case below, so picking it from another screen only finishes that screen.
      if (current != 0 && position != MENU_POSITION)
        activity.finish();
      switch (type) {
        case 1:
          showProfileScreen();
          break;
        case 2:
          Intent intentFavorite = new Intent(activity, FavoriteActivity.class);
          activity.startActivity(intentFavorite);
          break;
        case 3:
          Intent intentOrders = new Intent(activity, MyOrdersActivity.class);
          activity.startActivity(intentOrders);
          break;
        case 4:
          Intent intentInvite = new Intent(activity, InviteActivity.class);
          activity.startActivity(intentInvite);
          break;
        case 5:
          Intent intentInfo = new Intent(activity, InfoActivity.class);
          activity.startActivity(intentInfo);
          break;
        case 6:
          Intent intentHelp = new Intent(activity, HelpActivity.class);
          activity.startActivity(intentHelp);
          break;
        case 7:
          Util.confirmQuit(activity);
          break;
        case 8:
          Intent intentCard = new Intent(activity, CardList.class);
          activity.startActivity(intentCard);
          break;
        case 9:
          Intent intentCupon = new Intent(activity, Coupon.class);
          activity.startActivity(intentCupon);
        default:
          break;
      }
    }

    // performClick flips the toggle back and runs onMenuClick, hiding the list as if the user had
    // tapped the button.
    if (btnMenu.isChecked())
      btnMenu.performClick();
  }

  /**
   * Reads the first row of the profiles table, returns null when the table is empty, and closes
   * the cursor either way.
   */
  public Profile getProfile() {
    Profile profile = null;
    Cursor c = DatabaseHelper.getInstance(activity).query("SELECT * FROM profiles LIMIT 1");
    if (c.moveToFirst()) {
      profile = new Profile(c);
    }
    c.close();
    return profile;
  }

  public ListView getListMenu() {
    return listMenu;
  }

  /**
   * Routes by account state: with no stored profile it opens sign-up, with activated 0 or less it
   * opens activation, otherwise the profile screen.
   */
  public void showProfileScreen() {
    if (Global.get().profile != null) {
      if (Global.get().profile.getActivated() <= 0) {
        Intent intentProfile = new Intent(activity, ActivationActivity.class);
        activity.startActivity(intentProfile);
      } else {
        Intent intentProfile = new Intent(activity, ProfileActivity.class);
        activity.startActivity(intentProfile);
      }
    }
    else {
      Intent signup = new Intent(activity, SignupActivity.class);
      activity.startActivity(signup);
    }
  }
}
