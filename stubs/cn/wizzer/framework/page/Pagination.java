/*
 * Stand-in for the platform's page of results: page number, page size, total count and list.
 */
package cn.wizzer.framework.page;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Pagination {

    private int pageNo;

    private int pageSize;

    private int totalCount;

    private List<?> list;
}
