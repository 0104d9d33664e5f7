/*
 * Splits a list into pages for display and keeps the current position. It holds the full list plus
 * a current view, which is either that list or the result of a search. Every change to the view or
 * page size goes through calculatePages, which recomputes the page count, clamps the current page
 * and sets the start and end indexes that getListForCurrentPage uses. The static helpers apply a
 * JSON navigation request and report the resulting state as JSON.
 */
package com.calvodex.adssp.server.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * To paginate lists of all data types
 * 
 */
public class PaginatedList <T> 
{
    public static final String TOTAL_PAGES="TOTAL_PAGES";
    public static final String START_INDEX="START_INDEX";
    public static final String END_INDEX="END_INDEX";
    public static final String CURRENT_PAGE="CURRENT_PAGE";
    public static final String TOTAL_RECORDS="TOTAL_RECORDS";

    public static final String SHOW_NEXT="SHOW_NEXT";
    public static final String SHOW_PREV="SHOW_PREV";
    public static final String SHOW_END="SHOW_END";
    public static final String SHOW_START="SHOW_START";
    public static final String PAGE_SIZE="PAGE_SIZE";

    private int pageSize;
    private List<T> originalList;
    private List<T> list;
    private int startIndex = 0;
    private int endIndex;
    private int totalPages;
    private int currentPage = 0;

    /**
     * The list is kept, not copied. pageSize must be positive; otherwise the field stays 0 and the
     * modulo in calculatePages throws ArithmeticException.
     */
    public PaginatedList(List<T> list, int pageSize) 
    {
	originalList = list;
	this.list = list;
	if (pageSize > 0)
	{
	    this.pageSize = pageSize;
	}
        if(list.size() > 0)
        {
            currentPage = 1;
        }
	calculatePages();
    }
    
    public PaginatedList(List<T> list)
    {
	this(list, 25);
    }

    private void calculatePages()
    {
	// Ceiling division: 53 items at 25 per page give 3 pages, 50 give 2, and 0 give 0.
	if (list.size() % pageSize == 0)
	{
	    totalPages = list.size() / pageSize;
	}
	else
	{
	    totalPages = (list.size() / pageSize) + 1;
	}
	// A page beyond a shortened list moves to its last page; an empty list has page 0.
	currentPage = Math.min(Math.max(currentPage, 1), totalPages);
	calculateIndexes();
    }
    
    private void calculateIndexes()
    {
	// Page 3 of 53 items gives indexes 50 to 53 (end clamped from 75). Page 0 of an empty list
	// gives -25, clamped to 0, and end 0, so the slice is empty.
	startIndex = pageSize * (currentPage - 1);
        if(startIndex < 0)
        {
            startIndex = 0;
        }
	endIndex = startIndex + pageSize;
	if (endIndex > list.size())
	{
	    endIndex = list.size();
	}
    }
    
    /**
     * To search List <br/>
     * for String use list.add(string) (or) list.add(string.toLowerCase())
     * For Hastable<String,String> eg: uName='alice' pName='Product Support'
     * will return uName='Alice' pName='Product Support' as criteria if we are searching for uName='alice' 
     * 
     */
    public void searchList(T searchCriteria)
    {
	// Rebuilds the view from the full list, keeping the current page, which calculatePages then
	// clamps. Keys are read only from Hashtable criteria; other items match only by equals.
	list = new ArrayList<T>();
	Set<String> keys = new HashSet();
	if(searchCriteria instanceof Hashtable)
	{
	    keys = ((Hashtable)searchCriteria).keySet();
	}
	for(T item : originalList)
	{
	    if(item.equals(searchCriteria))
	    {
		list.add(item);
		continue;
	    }
	    if (item instanceof String)
	    {
		// Only the criteria is lowercased, so String items must be stored lowercase to match
		// without regard to case.
		if ((item.toString().contains(searchCriteria.toString().toLowerCase())))
		{
		    list.add(item);
		}
		continue;
	    }
	    if (item instanceof Hashtable)
	    {
		boolean allConditionsSatisfied = true;
		for (String key : keys)
		{
		    Object itemValue = ((Hashtable)item).get(key);
		    Object criteriaValue = ((Hashtable)searchCriteria).get(key);
		    // A key passes when both values are the same reference or the item's value contains
		    // the criteria's value, ignoring case: "ali" matches "Alice". An item lacking the key
		    // fails.
		    if(itemValue != criteriaValue && (itemValue == null || !(itemValue.toString().toLowerCase().contains(criteriaValue.toString().toLowerCase()))))
		    {
			//has search failed, then break no need to carry on searching any more
			allConditionsSatisfied = false;
			break;
		    }
		}
		if(allConditionsSatisfied)
		{
		    list.add(item);
		}
	    }
	}
	calculatePages();
    }

    public void searchList(T searchCriteria, Comparator<T> comparator)
    {
	list = new ArrayList<T>();
	for (T item : originalList)
	{
	    // The criteria is passed as the first argument to the comparator.
	    if (comparator.compare(searchCriteria, item) == 0)
	    {
		list.add(item);
	    }
	}
	calculatePages();
    }

    
    public void clearSearch()
    {
	// Restores the full list; the current page is kept and then clamped.
	list = originalList;
	calculatePages();
	return;
    }
    
    public void setPageSize(int pageSize)
    {
	// Sizes below 10 are ignored, including the 0 that doPaginate passes when PAGE_SIZE is absent.
	// Changing the size returns to page 1.
	if(pageSize >= 10)
	{
	    if(this.pageSize != pageSize)
	    {
		this.pageSize = pageSize;
		// Indexes computed here still use the old page count; calculatePages below corrects them.
		goFirstPage();
	    }
	}
	calculatePages();
    }
    
    public List<T> getListForCurrentPage()
    {
	// endIndex is exclusive.
	return list.subList(startIndex, endIndex);
    }
    
    public int getTotalPages()
    {
	    return totalPages;
    }
    
    public int getPageSize()
    {
	    return pageSize;
    }

    
    /**
     * To navigate to a certain page
     * @param pageNo 
     */
    public void navigateToPage(int pageNo)
    {
	// Clamps to 1..totalPages; for an empty list, any page of 1 or more becomes 0.
	if(pageNo < 1)
	{
	    currentPage = 1;
	}
	else if(pageNo < totalPages)
	{
	    currentPage = pageNo;
	}
	else
	{
	    currentPage = totalPages;
	}
	calculateIndexes();
    }
    
    public void goPreviousPage()
    {
	if(currentPage > 1)
	{
	    currentPage--;
	}
	else
	{
	    currentPage = 1;
	}
	calculateIndexes();
    }
    
    public void goNextPage()
    {
	// On the last page the current page stays.
	if(currentPage < totalPages)
	{
	    currentPage++;
	}
	else
	{
	    currentPage = totalPages;
	}
	calculateIndexes();
    }
    
    public void goLastPage()
    {
	// Becomes 0 for an empty view.
	currentPage = totalPages;
	calculateIndexes();
    }
    
    public void goFirstPage()
    {
	currentPage = 1;
	calculateIndexes();
    }

    /**
     * 0 Based Indexing
     * @return 
     */
    public int getStartIndex()
    {
	return startIndex;
    }
    
    /**
     * 0 Based Indexing
     * @return 
     */
    public int getEndIndex()
    {
	// Exclusive, which also equals the 1-based position of the last item shown.
	return endIndex;
    }
    
    public int getCurrentPage()
    {
	return currentPage;
    }
    
   /**
    * Gives the navigation params for the  current page in the order <br/>
    * START_INDEX,END_INDEX,CURRENT_PAGE,TOTAL_PAGES,TOTAL_RECORDS,PAGE_SIZE
    * @param paginatedList
    * @return 
    */
    public static JSONObject getNavigationParams(PaginatedList paginatedList)
    {
	JSONObject navigationParams = new JSONObject();
        try
        {
        // Reported 1-based, and 0 for an empty view; page 3 of 53 items reports 51 to 53.
        // TOTAL_RECORDS counts the current view, so after a search it is the number of matches.
        navigationParams.put(START_INDEX, (paginatedList.list.size() == 0 ? 0 : paginatedList.getStartIndex()+1));
        navigationParams.put(END_INDEX, paginatedList.getEndIndex());
	navigationParams.put(CURRENT_PAGE, paginatedList.getCurrentPage());
        navigationParams.put(TOTAL_PAGES, paginatedList.getTotalPages());
        navigationParams.put(TOTAL_RECORDS, paginatedList.list.size());
        navigationParams.put(PAGE_SIZE, paginatedList.getPageSize());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	return navigationParams;
    }
    /**
     * Do the pagination based on the navigation params in the order PAGE_SIZE,SHOW_NEXT,SHOW_PREV,SHOW_END,SHOW_START,CURRENT_PAGE <br/>
     * giving one parameter in requestObject is enough.
     * @param paginatedList
     * @param requestObject 
     */
    public static void doPaginate(PaginatedList paginatedList, JSONObject requestObject)
    {
	// Page size is applied first. Then only the first true flag, in this order, takes effect;
	// CURRENT_PAGE is used only when no flag is set, defaulting to 1 if it is not an int.
	paginatedList.setPageSize(requestObject.optInt(PAGE_SIZE));
	if(requestObject.optBoolean(SHOW_NEXT))
	{
	    paginatedList.goNextPage();
	}
	else if(requestObject.optBoolean(SHOW_PREV))
	{
	    paginatedList.goPreviousPage();
	}
	else if(requestObject.optBoolean(SHOW_END))
	{
	    paginatedList.goLastPage();
	}
	else if(requestObject.optBoolean(SHOW_START))
	{
	    paginatedList.goFirstPage();
	}
	else
	{
	    if(requestObject.has(CURRENT_PAGE))
	    {
		paginatedList.navigateToPage(requestObject.optInt(CURRENT_PAGE,1));
	    }
        }
    }
}
