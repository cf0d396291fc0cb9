<% if (request.getParameter("end") != null) session.invalidate(); %>
