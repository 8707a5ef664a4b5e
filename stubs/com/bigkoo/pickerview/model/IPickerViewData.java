// Stand-in for the small picker library's item interface: the text an item shows in the picker.
package com.bigkoo.pickerview.model;

public interface IPickerViewData {
    String getPickerViewText();
}
