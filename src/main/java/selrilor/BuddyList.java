package selrilor;

import java.util.Vector;

import unnamed.Buddy;

public class BuddyList {

    private Vector allBuddies = new Vector(10);
    public Vector sortedBuddies = new Vector(10);
    public boolean sortByRank = true;
    public boolean showOffline = false;
    private boolean sortEnabled = true;
    public boolean sortByName = true;

    private boolean sortPending = false;

    private MainCanvas canvas = null;

    public BuddyList( MainCanvas canvas ) {
        this.canvas = canvas;
    }

    /**
     * Sets whether to show offline buddies
     * @param newValue  Set to true to show all buddies, false to show only
     *                  online ones
     */
    public final void setShowOffline( boolean newValue ) {
        // Skipping an unchanged value avoids a full resort, which costs time quadratic in the
        // number of buddies.
        if ( this.showOffline == newValue ) return;
        this.showOffline = newValue;
        this.sortBuddies();
    }

    /**
     * Sets whether the buddy list is sorted by presence,
     * or simply by screen name.
     * @param newValue  Set to true for sorting by presence
     */
    public final void setSortByRank( boolean newValue ) {
        if ( this.sortByRank == newValue ) return;
        this.sortByRank = newValue;
        this.sortBuddies();
    }

    /**
     * Besides resorting, this passes the new setting to the buddy list view when one exists.
     */
    public final void setSortByName( boolean newValue ) {
        if ( this.sortByName == newValue ) return;
        this.sortByName = newValue;
        this.sortBuddies();
        if ( canvas.buddyScreen != null )
            canvas.buddyScreen.setSortByName( newValue );
    }
    
    /**
     * Enables/disables sorting this buddy list. If you're loading
     * a lot of buddies, you might want to disable this,
     * otherwise the buddy list will resort every
     * time you add a buddy, which wastes time.
     */
    public final void setSortEnabled( boolean isEnabled ) {
        // Re-enabling sorts only if a change arrived while sorting was off, so toggling with no
        // changes in between does no work.
        this.sortEnabled = isEnabled;
        if ( this.sortEnabled && this.sortPending )
            this.sortBuddies();
    }

    /**
     * Adds a Buddy to the buddy list and resorts it.
     */
    public final void addBuddy( Buddy buddy ) {
        // Buddies are appended unsorted; the display order exists only in sortedBuddies.
        this.allBuddies.addElement( buddy );
        this.sortBuddies();
    }

    /**
     * Clears all buddies from the buddy list.
     */
    public final void clearBuddies() {
        this.allBuddies.removeAllElements();
        this.sortBuddies();
    }

    /**
     * Sorts the buddies into the sorted buddy list.
     */
    private void sortBuddies() {
        // While sorting is disabled, changes only set a flag, and setSortEnabled(true) performs
        // the sort later.
        if ( !this.sortEnabled ) {
            this.sortPending = true;
            return;
        }
        // Holding this lock lets waitUntilIdle block until the sort finishes.
        synchronized( this.allBuddies ) {
            int bCount = this.allBuddies.size();
            // A new Vector is built and assigned, so a reader holding the old sortedBuddies keeps
            // a complete list rather than a half-sorted one.
            this.sortedBuddies = new Vector( bCount );
            this.sortedBuddies.setSize( bCount );
            for ( int a=0; a<bCount; a++ ) {
                Buddy buddy = (Buddy)this.allBuddies.elementAt( a );
                this.sortedBuddies.setElementAt( buddy, a );
            }
            // This is a selection sort: each pass finds the best remaining buddy at or after a and
            // swaps it into slot a.
            for ( int a=0; a<bCount; a++ ) {
                int loIndex = -1;
                Buddy loBuddy = null;
                for ( int b=a; b<bCount; b++ ) {
                    Buddy buddy = null;
                    // Null entries are never selected.
                    if ( (buddy = (Buddy)this.sortedBuddies.elementAt( b )) == null )
                        continue;
                    // The comparison goes in this order: online before offline when offline
                    // buddies are hidden, then group when sorting by name, then online first, then
                    // unread first, then lower status when sorting by rank, then screen name
                    // ignoring case.
                    boolean isBetter = true;
                    if ( loBuddy == null ) {}
                    else if ( !this.showOffline && (buddy.isOnline() != loBuddy.isOnline()) )
                        isBetter = buddy.isOnline();	//One is online, the other is offline. Return the online one.
                    else if ( this.sortByName && !(buddy.group.equals( loBuddy.group )) ) {
                        // A buddy with an empty group never wins a group comparison and any grouped
                        // one beats it, so buddies in no group end up after grouped ones.
                        isBetter = (buddy.group.length() > 0) && (loBuddy.group.length() == 0 || buddy.group.compareTo( loBuddy.group ) < 0);
                    } else if ( buddy.isOnline() != loBuddy.isOnline() )	//Same name (or not sorting by name), show online before offline
                        isBetter = buddy.isOnline();
                    else if ( buddy.hasUnread != loBuddy.hasUnread )	//Same online state, show unread before read
                        isBetter = buddy.hasUnread;
                    else if ( this.sortByRank && buddy.status != loBuddy.status )	//Same as before, sort by status
                        isBetter = (buddy.status < loBuddy.status);
                    else //Same status or not sorting by status
                        isBetter = (buddy.screenName.toLowerCase().compareTo(loBuddy.screenName.toLowerCase()) < 0);
                    if ( isBetter ) {
                        loIndex = b;
                        loBuddy = buddy;
                    }
                }
                // If only nulls remain, the rest of the list is already settled.
                if ( loBuddy == null )
                    break;
                // Swapping instead of shifting keeps every buddy in the list exactly once.
                Buddy temp = (Buddy)this.sortedBuddies.elementAt( a );
                this.sortedBuddies.setElementAt( temp, loIndex );
                this.sortedBuddies.setElementAt( loBuddy, a );
            }
            // The pending flag is cleared only after a completed sort.
            this.sortPending = false;
            MainCanvas.flush = true;
            if ( this.canvas.buddyScreen != null )
                this.canvas.buddyScreen.refresh();
        }
    }

    /**
     * Blocks until a sort in progress on the buddy list has finished.
     */
    public final void waitUntilIdle() {
        // This only acquires and releases the lock that sortBuddies holds for the whole sort.
        synchronized( this.allBuddies ) {}
    }

    /**
     * Returns the position in allBuddies, not in sortedBuddies, or -1 if the ID is absent.
     */
    private int indexOfBuddy( int buddyId ) {
        for ( int a=0; a<this.allBuddies.size(); a++ ) {
            Buddy buddy = (Buddy)this.allBuddies.elementAt( a );
            if ( buddy.buddyId == buddyId )
                return a;
        }
        return -1;
    }

    /**
     * Removes a specified buddy from the buddy list, if present,
     * and resorts the list.
     * @param buddyId Buddy ID for which to search the list
     */
    public final void removeBuddy( int buddyId ) {
        int position = this.indexOfBuddy( buddyId );
        if ( position != -1 ) {
            this.allBuddies.removeElementAt( position );
        }
        // A resort happens even when nothing was removed.
        this.sortBuddies();
    }

    /**
     * Changes all the status for every buddy in the buddy list.
     */
    public final void setAllStatus(int newStatus)
    {
        // Buddies are changed in place in allBuddies, then sorted once at the end rather than once
        // per buddy.
        for ( int a=0; a<this.allBuddies.size(); a++ ) {
            Buddy buddy = (Buddy)this.allBuddies.elementAt( a );
            buddy.status = newStatus;
            this.allBuddies.setElementAt( buddy, a );
        }
	MainCanvas.flush = true;

        this.sortBuddies();
    }

    /**
     * Changes the status of all the buddies in the specified group.
     */
    public final void setStatusForGroup( int newStatus, int groupId )
    {
        for ( int a=0; a<this.allBuddies.size(); a++ ) {
            Buddy buddy = (Buddy)this.allBuddies.elementAt( a );
            if ( buddy.groupId == groupId ) {
                buddy.status = newStatus;
                this.allBuddies.setElementAt( buddy, a );
            }
        }

	MainCanvas.flush = true;
        this.sortBuddies();
    }

    /**
     * Replaces the buddy with the same buddy ID and resorts the list.
     * Does nothing if no such buddy is in the list.
     */
    public final void updateBuddy( Buddy buddy ) {
        // The new buddy goes to the end of allBuddies; its display position comes from the sort.
        int position = this.indexOfBuddy( buddy.buddyId );
        if ( position != -1 ) {
            //Update = remove and readd!
            this.allBuddies.removeElementAt( position );
            this.allBuddies.addElement( buddy );
            this.sortBuddies();
        }
    }

    /**
     * Sets or clears the unread mark of the buddy
     * by BUDDY ID!
     */
    public final void setUnread( int buddyId, boolean unread )
    {
        Buddy buddy = this.findBuddy( buddyId );
        if ( buddy == null ) return;
        // An unchanged mark returns early, so no resort is done.
        if ( buddy.hasUnread == unread ) return;
        buddy.hasUnread = unread;
        this.sortBuddies();
    }

    /**
     * Finds the number of sorted buddies in the buddy list.
     */
    public final int getSortedCount() { return this.sortedBuddies.size(); }

    /**
     * Finds the online buddy count.
     */
    public final int getOnlineCount()
    {
        // With offline buddies shown, this is the sorted count, which includes offline ones.
        if ( this.showOffline ) {
            return this.getSortedCount();
        } else {
        // Online buddies are counted from allBuddies, regardless of the sorted list.
        int onlineCount = 0;
            for ( int a=0; a<this.allBuddies.size(); a++ ) {
                Buddy buddy = (Buddy)this.allBuddies.elementAt( a );
                if ( buddy.isOnline() )
                    onlineCount++;
        }
            return onlineCount;
    }
    }

    /**
     * Gets the a specific sorted buddy in the buddy list.
     */
    public final Buddy getSortedBuddy( int position ) {
        // The position refers to the sorted order; an out-of-range value throws from
        // Vector.elementAt.
        return (Buddy)this.sortedBuddies.elementAt( position );
    }

    /**
     * Searches for and returns a buddy with the specified ID.
     * Returns null if not found.
     */
    public final Buddy findBuddy( int buddyId ) {
        int position = this.indexOfBuddy( buddyId );
        if ( position != -1 )
            return (Buddy)this.allBuddies.elementAt( position );
        return null;
    }

    /**
     * Returns true if any of the buddies has unread lines.
     */
    public final boolean hasUnreadBuddy()
    {
        for ( int a=0; a<this.allBuddies.size(); a++ ) {
            Buddy buddy = (Buddy)this.allBuddies.elementAt( a );
            if ( buddy.hasUnread )
                return true;
        }
        return false;
    }

}
