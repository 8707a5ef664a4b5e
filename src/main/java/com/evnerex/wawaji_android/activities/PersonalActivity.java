/*
 * Shows a menu of four rows, each an included layout with an entry_icon and an entry_text that
 * onCreate fills with its own icon and label. Tapping a row opens its screen: coin details, catch
 * records, likes or invite rewards. The back arrow finishes the screen.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;

public class PersonalActivity extends BaseActivity {
  /**
   * The four row containers; only onCreate uses them, to fill the rows and attach the tap
   * handlers.
   */
  private ConstraintLayout coinsEntry;
  private ConstraintLayout logsEntry;
  private ConstraintLayout likesEntry;
  private ConstraintLayout inviteEntry;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_personal);
    ((TextView) findViewById(R.id.header)).setText("我的信息");
    ((ImageView) findViewById(R.id.back_arrow)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    coinsEntry = (ConstraintLayout) findViewById(R.id.more_entry_my_coins);
    logsEntry = (ConstraintLayout) findViewById(R.id.more_entry_my_logs);
    likesEntry = (ConstraintLayout) findViewById(R.id.more_entry_my_likes);
    inviteEntry = (ConstraintLayout) findViewById(R.id.more_entry_my_invite);
    // The four rows share one layout and so the same child ids. Each lookup is therefore done on
    // its own row rather than on the activity, which would return the first match.
    ImageView coinsIcon = (ImageView) coinsEntry.findViewById(R.id.entry_icon);
    TextView coinsText = (TextView) coinsEntry.findViewById(R.id.entry_text);
    coinsIcon.setImageResource(R.mipmap.more_icon_coins);
    coinsText.setText("我的娃娃币明细");
    ImageView logsIcon = (ImageView) logsEntry.findViewById(R.id.entry_icon);
    TextView logsText = (TextView) logsEntry.findViewById(R.id.entry_text);
    logsIcon.setImageResource(R.mipmap.more_icon_logs);
    logsText.setText("我的抓取记录");
    ImageView likesIcon = (ImageView) likesEntry.findViewById(R.id.entry_icon);
    TextView likesText = (TextView) likesEntry.findViewById(R.id.entry_text);
    likesIcon.setImageResource(R.mipmap.more_icon_likes);
    likesText.setText("我的获赞记录");
    ImageView inviteIcon = (ImageView) inviteEntry.findViewById(R.id.entry_icon);
    TextView inviteText = (TextView) inviteEntry.findViewById(R.id.entry_text);
    inviteIcon.setImageResource(R.mipmap.icon_invite);
    inviteText.setText("邀请奖励");
    // Each tap starts a new activity and leaves this one on the back stack, so pressing back
    // returns here.
    coinsEntry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent aboutIntent = new Intent(PersonalActivity.this, CoinChangeListActivity.class);
        startActivity(aboutIntent);
      }
    });
    logsEntry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent aboutIntent = new Intent(PersonalActivity.this, PlayListActivity.class);
        startActivity(aboutIntent);
      }
    });
    likesEntry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent aboutIntent = new Intent(PersonalActivity.this, LikesActivity.class);
        startActivity(aboutIntent);
      }
    });
    inviteEntry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent aboutIntent = new Intent(PersonalActivity.this, InviteActivity.class);
        startActivity(aboutIntent);
      }
    });
  }
}
