/*
 * Shows a face row for each unit, a grid of six stats and a six-row slot list for one unit, and
 * lets the player change that unit's gear. refresh reads the unit's slots from game.equipment at
 * unitId*6 + slot, rebuilds the Menu and the base-stat strings, then calls showItem, which fills
 * the bonus strings for the item in the highlighted slot. Keys 1 and 2 move through the slot list,
 * keys 4 and 8 and taps on the face row switch units, and equipSelected opens a modal picker for
 * the highlighted slot. onPaint draws the frame, faces, stat pairs and list from this shared
 * state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.GameCanvas;
import app.sprite.Panel;
import app.sprite.ui.Menu;

/**
 * The EquipScreen class implements a panel for viewing and changing unit
 * equipment.
 */
public final class EquipScreen extends Panel 
{
    /** Game instance */
    private Game game;
    /** Equipment slot list */
    private Menu list;
    /** Selected unit index */
    private int selectedMember;

    /** Last selected row of the slot list */
    private int lastSelected;

    /**
     * Stat label icons cut into 32x11 tiles; onPaint uses indices 0 to 5, two per row.
     */
    private Image[] attrImgs;
    /**
     * Face tiles of 40x44, indexed by a unit's unitId rather than by its position in game.units.
     */
    private Image[] faceImgs;
    
    /**
     * Two digit strips: the first draws base values, the second draws item bonuses, both with the
     * glyph size taken from the first.
     */
    private Image itemNumImg, bonusNumImg;

    /** Height of the face and stats panel */
    private int panelHeight;
    /** Equipment slot icons */
    private Image[] equipImages;
    /** Numeric values as strings */
    private String[] values, addedValues;

    /**
     * Item in the highlighted slot, or null when that slot is empty.
     */
    private Item weaponItem;
    /** Digit width */
    private int numw;
    /** Digit height */
    private int numh;
    private GameUnit unit;
    private GameCanvas canvas;
    
    /**
     * Creates equipment list panel for the given game and controller.
     * @param state Current game instance
     * @param canvas Game controller
     */
    public EquipScreen(Game state, GameCanvas canvas, int width, int height)
    {
        this.canvas = canvas;
        this.game = state;
        setSize(width, height);        

        equipImages = GameCanvas.splitImage(GameCanvas.loadImage("/equip.png"), 24, 24);
        attrImgs = GameCanvas.splitImage(GameCanvas.loadImage("/attributes.png"), 32, 11);
        faceImgs = GameCanvas.splitImage(GameCanvas.loadImage("/system_face.png"), 40, 44);
  
        itemNumImg = GameCanvas.loadImage("/num1.png");
        bonusNumImg = GameCanvas.loadImage("/num2.png");  
               
        // The glyph width is one eleventh of the strip width, and the second strip is assumed to
        // share this size.
        numw = itemNumImg.getWidth() / 11;
        numh = itemNumImg.getHeight();

        // Reserves top and bottom borders, the face row plus a 2 px gap, and three stat rows of
        // icon height plus 1; with a border of 4, 44 px faces and 11 px icons this is 8 + 46 + 36
        // = 90.
        panelHeight = getBorderHeight()*2 + 
        				faceImgs[0].getHeight() + 2 +
        				(attrImgs[0].getHeight() + 1) * 3;
        	
        // Starts on units[0]; refresh also creates the list, so panelHeight must already be set.
        refresh(state.units[0]);
    }

    /**
     * Refreshes the unit equipment list.
     * @param unit Unit to use as base
     */
    private void refresh(GameUnit unit) 
    {
        this.unit = unit;
        // Each label starts as two spaces and gets the item name appended, so an empty slot shows
        // only the spaces and keeps value 0.
        String heq [] = new String [] {"  ","  ","  ","  ","  ","  "};
        int heip []   = new int [] {0,0,0,0,0,0};
                
        for (int i = 0; i < heip.length; i++)
        {
            Item eqi;
            // Slots of unit n sit at n*6 .. n*6+5; for unitId 2 and slot 3 the index is 15.
            if ((eqi=Item.findItem(game.equipment[unit.unitId*6 + i]))!= null)
            {
                heq[i] += eqi.name;
                heip[i] = eqi.id;
            }
        }
        
        // Create selection list
        this.list = new Menu(x, y + panelHeight, width, height - panelHeight, null, heq, equipImages, heip, this.canvas);        
        // lastSelected carries the highlighted slot row over to the rebuilt list, including after
        // a unit switch.
        list.setSelected(lastSelected);
        list.setFocused(false);

        // Fill equipment pane
        this.values = new String[6];
        // Paired for drawing: entries 0, 2 and 4 go in the left column, 1, 3 and 5 in the right.
        this.values[0] = unit.baseHp + "";
        this.values[1] = unit.baseAtk + "";
        this.values[2] = unit.baseDef + "";
        this.values[3] = unit.baseSpeed + "";
        this.values[4] = unit.curDef + "";
        this.values[5] = unit.curSpeed + "";

        
        //update the panel 
		showItem(list.getSelected());
    }
    
	/**
	 * Each bonus string is "+" followed by the value, or null when the bonus is zero; the whole
	 * array is null for an empty slot, and onPaint then draws no bonuses.
	 */
	private void showItem(int i)
	{
		weaponItem = Item.findItem(game.equipment[unit.unitId*6 + i]);
		if(weaponItem != null){
			this.addedValues = new String[6];
			this.addedValues[0] = weaponItem.getHpBonus()!=0?("+" + weaponItem.getHpBonus()):null;
			this.addedValues[1] = weaponItem.getMpBonus()!=0?("+" + weaponItem.getMpBonus()):null;
			
			this.addedValues[2] = weaponItem.getAttackBonus()!=0?("+" + weaponItem.getAttackBonus()):null;
			this.addedValues[3] = weaponItem.getDefenseBonus()!=0?("+" + weaponItem.getDefenseBonus()):null;
			this.addedValues[4] = weaponItem.getSpeedBonus()!=0?("+" + weaponItem.getSpeedBonus()):null;
			
			this.addedValues[5] = weaponItem.getLuckBonus()!=0?("+" + weaponItem.getLuckBonus()):null;
		}
		else{
			this.addedValues = null;
		}
	}

	
    public final boolean onPointer(int pointerX, int pointerY) 
    {
        // Taps are mapped to unit columns of one face width each, measured from the left border.
        // With a 40 px face and a border of 4, x = 50 falls below 2*40 + 4 and picks unit 1, but
        // only when there are at least two units.
        int num = faceImgs[0].getWidth();
        // If tapped on face row...
        if (pointerY < faceImgs[0].getHeight() + getBorderHeight()) {
            // Find the character tapped...
            if (pointerX < num + getBorderWidth()) {
                selectedMember = 0;
                unit = game.units[selectedMember];
                refresh(unit);
                canvas.requestRepaint();
            }
            else if (pointerX < (num << 1) + getBorderWidth() && game.unitCount >= 2) {
                selectedMember = 1;
                unit = game.units[selectedMember];
                refresh(unit);
                canvas.requestRepaint();
            }
            else if ((num * 3 + getBorderWidth()) > pointerX && game.unitCount == 3) {
                selectedMember = 2;
                unit = game.units[selectedMember];
                refresh(unit);
                canvas.requestRepaint();
            }

			// A full repaint is requested for any tap in the face row, even when no unit changed.
			canvas.fullRepaint = true;
            return true;
        }

        // Taps below the face row are left to other handlers.
        return false;
    }   
    
    /**
     * Lets the player pick an item for the selected slot, or unequip it.
     */
    final void equipSelected()
    {
        // Show list of equipment available for this unit
    	Vector equipVector = this.game.listItems(null, (byte)(list.getSelected()+1));

    	// Both arrays have one extra slot for the final unequip row, whose value is -2. The item
    	// list is asked for type list.getSelected()+1, so slot types start at 1.
    	String[] heq = new String[equipVector.size() + 1];
    	int[] heip = new int[equipVector.size() + 1];
    	
    	for(int i = 0; i < equipVector.size(); i++){
    		Item r = (Item) equipVector.elementAt(i);
    		heq[i] = r.name;
    		heip[i] = r.id;
    	}

    	heq[heq.length-1] = GameStrings.unequip_item;
    	heip[heip.length-1] = -2;
    	
    	// Places the picker at three quarters of the panel width; with a width of 240 that is 120
    	// + 60 = 180.
    	Menu equipMenu = new Menu((width >> 1) + (width >> 2), 4, null, heq, null, heip, canvas);  
		equipMenu.setKind((byte) 0, (byte)1);
		
		// Blocks until the modal menu returns. A code of 0 or more takes the equip path, -2 takes
		// the unequip path, and any other code changes nothing.
		int code = Menu.showModal(true, equipMenu, canvas);
		System.out.println(code);
		if(code >= 0)
    	{
			Item r = Item.findItem(equipMenu.getValue());
			System.out.println(r.id);
			// A failed canEquip check only shows a dialog; the unit's equipment stays unchanged.
			if(!r.canEquip(unit)){
				SkillData.showDialog(unit.name + GameStrings.not_equippable + r.name + GameStrings.equip_condition, (byte)0, (byte)-1, canvas, true);
			}
			else{
				//equip the chosen item
				game.equip(unit.unitId, equipMenu.getValue());
				// Rebuilds the list and stats so the new item and its bonuses show.
				refresh(unit);
			}
    	}
		else if(code == -2){
			//unequip the slot
			this.game.unequip(unit.unitId, (byte)(list.getSelected() + 1));
			refresh(unit);
		}
    }
    
	public final void onKey(int key)
	{
		
		// Repeated key events are ignored, so each press moves only one row or one unit.
		if (isRepeat(key))
		{
			return;
		}
		{
			if (key == 1)
			{
				// Scroll #switchables list
				if (list != null)
				{
					list.onKey(key);
					
					// showItem must run after list.onKey so that the bonuses match the newly
					// highlighted row.
					showItem(list.getSelected());//update the small panel for target.added value
					
					lastSelected = list.getSelected();
				}
			}
			else if (key == 2)
			{
				// Scroll #switchables list
				if (list != null)
				{
					list.onKey(key);
					
					showItem(list.getSelected());//update the small panel for target.added value
					
					lastSelected = list.getSelected();
				}
			}
			else if (key == 4)
			{
				// Scroll units (Unit 0 is first)
				if (selectedMember > 0)
				{
					// Unit switches stay within 0 .. unitCount-1, and refresh rebuilds everything
					// for the new unit.
					this.selectedMember--;
					unit = game.units[selectedMember];
					refresh(unit);
				}
			}
			else if (key == 8)
			{
				// Scroll units (Unit 0 is first)
				if (selectedMember < game.unitCount - 1)
				{
					this.selectedMember++;
					unit = game.units[selectedMember];
					refresh(unit);
				}
			}
		}
	}
	
    public final void onPaint(Graphics ngraphics )
    { 
    	ngraphics.setColor(0);
		// Clears the whole panel to black before the frame, faces, stats and list are drawn on
		// top.
		ngraphics.fillRect(0, 0, width, height);
		
        // Draw background panels
        drawFrame(0, 0, width, panelHeight, ngraphics);
        
        // Draw unit faces
        for (int i = 0; i < game.unitCount; i++)
        {
            // Faces are spaced one face width plus 2 px apart; with 40 px faces, face 1 starts at
            // x + borderWidth + 2 + 42.
            int imgX = x + borderWidth + 2 + i * (faceImgs[game.units[i].unitId].getWidth() + 2);
            int imgY = y + borderHeight + 1;
            
            if(this.selectedMember == i){
        		// The selected face gets a light fill behind it.
        		ngraphics.setColor(0xe3d1b3);
        		ngraphics.fillRect(imgX, imgY, faceImgs[game.units[i].unitId].getWidth(),
        				faceImgs[game.units[i].unitId].getHeight());
            }
            ngraphics.drawImage(faceImgs[game.units[i].unitId], imgX, imgY, Graphics.TOP | Graphics.LEFT);	
        }

        // Draw stat values
        int yOffset = y + borderHeight + 1 + faceImgs[0].getHeight();
        // Each pass draws one row, with stat i on the left and stat i+1 on the right, so three
        // passes cover all six.
        for (int i = 0; i < 6; i += 2)
        {
        	int leftXOffset = x + borderWidth;

            ngraphics.drawImage(this.attrImgs[i], leftXOffset, yOffset + 1, Graphics.TOP | Graphics.LEFT);
            // The value is centred on the icon by (iconHeight - 8) >> 1, which is 1 for an 11 px
            // icon. The returned x is where the bonus digits start.
            int nextX = game.drawNumber(this.values[i], itemNumImg, leftXOffset + this.attrImgs[i].getWidth() + 2,
               yOffset + 1 + ((attrImgs[i].getHeight() - 8)>>1), numw, numh,Graphics.TOP | Graphics.LEFT);

            if(this.addedValues != null && this.addedValues[i] != null){
            	game.drawNumber(this.addedValues[i], this.bonusNumImg, nextX,
            		yOffset + 1 + ((attrImgs[i].getHeight() - 8)>>1), numw, numh, Graphics.TOP | Graphics.LEFT);
            }
            // The right column starts half the panel width to the right of the left one.
            int tmpXLOffset = leftXOffset + (width>>1);
            ngraphics.drawImage(this.attrImgs[i + 1], tmpXLOffset, yOffset + 1, Graphics.TOP | Graphics.LEFT);
            int nextX2 = game.drawNumber(this.values[(i+1)], itemNumImg, tmpXLOffset + this.attrImgs[i].getWidth() + 2,
               yOffset + 1 + ((attrImgs[i+1].getHeight() - 8)>>1),numw, numh,Graphics.TOP | Graphics.LEFT);
            
            //add the added values
            if(this.addedValues != null && this.addedValues[i+1] != null){
            	game.drawNumber(this.addedValues[i+1], this.bonusNumImg, nextX2,
            		yOffset + 1 + ((attrImgs[i].getHeight() - 8)>>1), numw, numh, Graphics.TOP | Graphics.LEFT);
            }
            
            // Each row advances by the icon height only.
            yOffset += attrImgs[i].getHeight();
       }
        
        // Draw list
        list.onPaint(ngraphics);
   }
}
